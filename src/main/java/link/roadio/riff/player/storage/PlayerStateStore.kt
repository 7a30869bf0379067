/*
 * Adapts the player's settings, reactions, classification overrides, queues, playlists and Title
 * bookmarks to the profile and installation models of a `UserStateReplica`. Reads go through
 * `profile`, which refuses a closed store or a slot outside `VALID_PROFILES`. Writes go through
 * `change` or `combined`, which call `wake` only when the replica accepts the change. Besides the
 * replica, the store keeps an in-memory `active` playback snapshot, a command counter and a closed
 * flag. `materializeQueue` sets `active`, and the checkpoint, attempt and completion calls act
 * only while their revision still matches it.
 */
package link.roadio.riff.player.storage

import android.content.Context
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.core.settings.PlayerColorScheme
import link.roadio.riff.player.core.settings.PlayerDataLocation
import link.roadio.riff.player.core.settings.PlayerDiagonalChoice
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.userstate.ContentIds
import link.roadio.riff.userstate.UserStateReplica
import link.roadio.riff.userstate.bookmarks.BookMarkAdmission
import link.roadio.riff.userstate.bookmarks.BookMarkPosition
import link.roadio.riff.userstate.bookmarks.BookMarkSpacing
import link.roadio.riff.userstate.model.BookmarkModel
import link.roadio.riff.userstate.model.CheckpointModel
import link.roadio.riff.userstate.model.ClassificationOverrideModel
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ProfileSettingsModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.QueueItemModel
import link.roadio.riff.userstate.model.QueueRefModel
import link.roadio.riff.userstate.model.QueueRevisionModel
import link.roadio.riff.userstate.model.QueueStateModel
import link.roadio.riff.userstate.model.ReactionModel
import java.util.concurrent.CompletableFuture

/**
 * Android storage adapter over the shared durable user-state replica. Operations are synchronized and call [wake]
 * after each accepted change.
 */
class PlayerStateStore internal constructor(
    private val state: UserStateReplica,
    bookmarkMinSpacingSeconds: Long = BookMarkSpacing.DEFAULT_MIN_SPACING_SECONDS,
    private val wake: () -> Unit = {},
    private val await: () -> Unit = {},
    private val closing: () -> Unit = { state.close() },
    private val ids: ContentIds = ContentIds(),
    private val discarding: () -> Unit = { state.discardForConfirmedReset() },
) : AutoCloseable {
  // Converts the spacing from seconds to microseconds with an overflow check, so the default of 15
  // becomes 15_000_000. A value too large for a Long throws ArithmeticException while the store is
  // being constructed.
  private val bookmarkMinimumUs = Math.multiplyExact(bookmarkMinSpacingSeconds, 1_000_000L)
  // Counts the commands issued by this instance. `command` mixes it with `writerId` so that two
  // commands with identical payloads still get different ids. It starts again at zero for every
  // new store.
  private var commandOrdinal = 0L
  // Volatile because `suspendQueueActivation` writes it without holding the monitor, while
  // `materializeQueue` reads it under the lock.
  @Volatile private var queueActivationSuspended = false
  // Restored from the persisted restart pointer at construction and kept only in memory
  // afterwards. `restoreActive` reads the replica directly rather than through `profile`, so this
  // initializer does not depend on the `closed` check.
  private var active = restoreActive()
  // Set by `close` and `discardForConfirmedReset`. After that, `profile` throws for every read or
  // write, and `canMarkBook` answers false instead of throwing.
  private var closed = false

  /** Returns the installation's active profile slot. */
  @Synchronized fun activeProfile(): Int {
    // Reads the installation partition without checking the slot against `VALID_PROFILES`;
    // `profile` checks it later when the slot is used.
    return state.installation().activeProfileSlot
  }

  /** Loads the active profile's settings together with the given playback location. */
  fun loadSettings(activeLocation: PlayerDataLocation): PlayerSettings =
    loadSettingsForProfile(activeProfile(), activeLocation)

  // Stored integer codes are mapped to enums by their position in fixed name lists, so theme 2
  // becomes "NIGHT" and then `PlayerColorScheme.NIGHT`. A code outside a list throws
  // IndexOutOfBoundsException, and a name the enum lacks throws from `valueOf`. These lists must
  // stay in the same order as the ones in `profileSettings` and `installationSettings`.
  @Synchronized fun loadSettingsForProfile(
    profileId: Int,
    activeLocation: PlayerDataLocation,
  ): PlayerSettings {
    // Theme and the three toggles come from the per-profile partition. Diagonal, backlight, replay
    // gain and calibration come from the installation partition, which all profiles share.
    val local = profile(profileId).settings
    val installation = state.installation()
    return PlayerSettings(
      colorScheme =
        PlayerColorScheme.valueOf(listOf("SYSTEM", "DAY", "NIGHT")[local.theme]),
      diagonal =
        PlayerDiagonalChoice.valueOf(
          listOf("AUTO", "DIAGONAL", "CARD")[installation.diagonalMode]
        ),
      dataLocation = activeLocation,
      longPressStartsPlayback = local.longPressStartsPlayback,
      autoSearch = local.autoSearch,
      ignoreLeadingArticles = local.ignoreLeadingArticles,
      dimBacklight =
        PlayerDimBacklightMode.valueOf(
          listOf("AUTO", "OFF", "DAY", "NIGHT")[installation.dimBacklight]
        ),
      replayGainMode = PlayerReplayGainMode.entries[installation.replayGainMode],
      replayGainTarget =
        PlayerReplayGainTarget.entries.first {
          // The replay-gain target is matched by its display value, so reordering its entries does
          // not change the meaning of stored data; the mode is stored by ordinal, so reordering
          // its entries would. No matching entry throws NoSuchElementException.
          it.displayValue == installation.replayGainTarget
        },
      calibrationPpiX = installation.calibrationPpiX,
      calibrationPpiY = installation.calibrationPpiY,
    )
  }

  /** Commits a complete settings set to the selected profile and installation partitions together. */
  @Synchronized fun saveSettings(
    settings: PlayerSettings,
    profileId: Int = activeProfile(),
  ): Boolean =
    combined(
      profileId,
      { it.copy(settings = profileSettings(it.settings, settings)) },
      { installationSettings(it, settings) },
    )

  /** Commits profile settings and the active-profile selection in one combined change. */
  @Synchronized fun commitProfileSelection(
    profileId: Int,
    settings: PlayerSettings,
  ): Boolean =
    combined(
      profileId,
      { it.copy(settings = profileSettings(it.settings, settings)) },
      { installationSettings(it, settings).copy(activeProfileSlot = profileId) },
    )

  // Reverse of the mapping in `loadSettingsForProfile`; `indexOf` stores -1 for a name that is
  // missing from the list. Copying `old` keeps content mode, audiobook speed and the AI fields, so
  // `saveSettings` never resets them.
  private fun profileSettings(
    old: ProfileSettingsModel,
    settings: PlayerSettings,
  ): ProfileSettingsModel =
    old.copy(
      theme = listOf("SYSTEM", "DAY", "NIGHT").indexOf(settings.colorScheme.name),
      longPressStartsPlayback = settings.longPressStartsPlayback,
      autoSearch = settings.autoSearch,
      ignoreLeadingArticles = settings.ignoreLeadingArticles,
    )

  // Same name-to-position mapping for the shared installation fields. `activeProfileSlot` is left
  // unchanged here; `commitProfileSelection` adds it on top.
  private fun installationSettings(
    old: InstallationStateModel,
    settings: PlayerSettings,
  ): InstallationStateModel =
    old.copy(
      diagonalMode = listOf("AUTO", "DIAGONAL", "CARD").indexOf(settings.diagonal.name),
      calibrationPpiX = settings.calibrationPpiX,
      calibrationPpiY = settings.calibrationPpiY,
      dimBacklight =
        listOf("AUTO", "OFF", "DAY", "NIGHT").indexOf(settings.dimBacklight.name),
      replayGainMode = settings.replayGainMode.ordinal,
      replayGainTarget = settings.replayGainTarget.displayValue,
    )

  /** Returns the selected profile's content mode. */
  @Synchronized fun loadContentMode(profileId: Int = activeProfile()): StoredContentMode =
    StoredContentMode.entries[profile(profileId).settings.contentMode]

  /** Persists one profile's content mode without changing any other settings field. */
  @Synchronized fun setContentMode(
    mode: StoredContentMode,
    profileId: Int = activeProfile(),
  ): Boolean =
    change(profileId) {
      val local = it.settings
      // Stores the ordinal, so the order of `StoredContentMode` entries defines the persisted
      // value that `loadContentMode` indexes back.
      it.copy(settings = local.copy(contentMode = mode.ordinal))
    }

  /** Returns the selected profile's audiobook playback speed. */
  @Synchronized fun loadAudiobookSpeed(profileId: Int = activeProfile()): AudiobookSpeed =
    AudiobookSpeed.fromTenths(profile(profileId).settings.audiobookSpeedTenths)

  /** Persists one profile's audiobook speed without changing any other settings field. */
  @Synchronized fun saveAudiobookSpeed(
    profileId: Int,
    speed: AudiobookSpeed,
  ): Boolean =
    change(profileId) {
      val local = it.settings
      // Only the tenths field is replaced; every other settings field is copied unchanged.
      it.copy(settings = local.copy(audiobookSpeedTenths = speed.tenths))
    }

  /** Returns all persisted Listening AI selections for the selected profile. */
  @Synchronized fun loadAiSelection(profileId: Int = activeProfile()): StoredAiSelection =
    profile(profileId).settings.let {
      // Arousal and valence are stored as Double and returned as Float. Widening a Float to Double
      // is exact, so a value saved by `saveAiSelection` reads back unchanged.
      StoredAiSelection(
        it.aiQueueSize,
        it.aiPteBands,
        it.aiArousal.toFloat(),
        it.aiValence.toFloat(),
      )
    }

  /** Commits one cohesive Listening AI selection without changing other settings fields. */
  @Synchronized fun saveAiSelection(
    profileId: Int,
    selection: StoredAiSelection,
  ): Boolean =
    change(profileId) {
      val local = it.settings
      it.copy(
        settings = local.copy(
          aiQueueSize = selection.queueSize,
          aiPteBands = selection.pteBandsMask,
          aiArousal = selection.arousal.toDouble(),
          aiValence = selection.valence.toDouble(),
        )
      )
    }

  /** Returns sparse, user-owned content classifications keyed by canonical durable object key. */
  @Synchronized fun loadAudiobookOverrides(
    profileId: Int = activeProfile(),
  ): Map<String, StoredAudiobookOverride> =
    profile(profileId).classifications.associate {
      // Kind 1 reads as BOOK and any other kind as MUSIC. If two records share a target,
      // `associate` keeps the later one.
      textKey(it.target) to
        if (it.kind == 1) StoredAudiobookOverride.BOOK else StoredAudiobookOverride.MUSIC
    }

  /** Records or clears one user-owned classification override in the active profile. */
  fun setAudiobookOverride(
    objectKey: String,
    classification: StoredAudiobookOverride?,
  ): Boolean =
    commitAudiobookOverride(objectKey, classification, emptySet())

  /**
   * Commits an override for [objectKey] and, for an album key, removes the overrides of [clearedTrackKeys] in one
   * profile change. Returns false when nothing would change.
   */
  @Synchronized fun commitAudiobookOverride(
    objectKey: String,
    classification: StoredAudiobookOverride?,
    clearedTrackKeys: Set<String>,
    profileId: Int = activeProfile(),
  ): Boolean {
    // Only a target of kind 1 may carry track keys to clear. Each cleared key must parse to kind
    // 0, or the `require` below throws IllegalArgumentException.
    val target = objectKey(objectKey)
    // Track keys are ignored unless the target is kind 1. `linkedSetOf` drops duplicate keys and
    // keeps their order.
    val cleared = if (target.kind == 1) clearedTrackKeys.mapTo(linkedSetOf()) { objectKey(it) } else emptySet()
    require(cleared.all { it.kind == 0 })
    // Null means the override is cleared; BOOK maps to 1 and MUSIC to 0, matching the decoding in
    // `loadAudiobookOverrides`.
    val desired = classification?.let { if (it == StoredAudiobookOverride.BOOK) 1 else 0 }
    val current = profile(profileId).classifications
    // Skips the write when the stored kind already equals the desired one and no cleared track has
    // an override. For example, clearing a target that has no record, with no track overrides
    // present, compares null with null and returns false without waking.
    if (current.firstOrNull { it.target == target }?.kind == desired &&
      current.none { it.target in cleared }
    ) return false
    // Removes any earlier record for the target and for every cleared track, then appends the new
    // record. A null classification appends nothing, which leaves the target unclassified.
    return change(profileId) { profile ->
        val retained = profile.classifications.filterNot { it.target == target || it.target in cleared }
        val records = listOfNotNull(
          classification?.let {
              ClassificationOverrideModel(
                target,
                if (it == StoredAudiobookOverride.BOOK) 1 else 0,
              )
          }
        )
        profile.copy(classifications = retained + records)
    }
  }

  /** Returns all non-neutral object reactions for one profile keyed by canonical durable object key. */
  @Synchronized fun loadReactions(
    profileId: Int = activeProfile(),
  ): Map<String, StoredReaction> =
    profile(profileId).reactions.associate {
      textKey(it.target) to StoredReaction(preference(it.preference), it.banned)
    }

  /**
   * Applies one reaction command and commits it before returning. A repeated preference restores neutral, while
   * [toggleBan] flips the ban independently.
   */
  @Synchronized fun updateReaction(
    objectKey: String,
    requested: StoredPreference?,
    toggleBan: Boolean,
    profileId: Int = activeProfile(),
  ): StoredReaction {
    val key = objectKey(objectKey)
    // A target with no row is treated as the neutral default `StoredReaction()`.
    val current = profile(profileId).reactions.firstOrNull { it.target == key }.let {
      if (it == null) StoredReaction() else StoredReaction(preference(it.preference), it.banned)
    }
    // A null request keeps the current preference, so a ban-only toggle does not touch it.
    // Requesting the preference that is already set turns it back to NEUTRAL.
    val nextPreference =
      if (requested == null) current.preference
      else if (current.preference == requested) StoredPreference.NEUTRAL else requested
    val next = StoredReaction(
      nextPreference,
      if (toggleBan) !current.ownBanned else current.ownBanned,
    )
    // An unchanged reaction returns before any profile change or wake.
    if (next == current) return next
    change(profileId) { profile ->
        profile.copy(
          reactions = profile.reactions.filterNot { it.target == key } +
            if (next == StoredReaction()) {
              emptyList()
            } else {
              listOf(
                ReactionModel(key, preference(next.preference), next.ownBanned)
              )
            }
        )
    }
    return next
  }

  /**
   * Persists a current ordered queue and checkpoint synchronously. [initialOrdinal] indexes [mediaIds] and selects
   * the starting occurrence.
   */
  @Synchronized fun materializeQueue(
    mediaIds: List<MediaId>,
    kind: PlaybackQueueKind,
    playWhenReady: Boolean,
    temporary: Boolean = true,
    initialOrdinal: Int = 0,
    initialPositionMs: Long = 0,
    chosenBindingId: Long? = null,
    contextKey: String = kind.name,
    albumContext: Boolean = false,
    bookTitleContext: Boolean = false,
    bookTitleName: String? = null,
    bookTitleMembers: List<MediaId> = emptyList(),
    bookQueueOrdinals: List<Int> = emptyList(),
    audiobook: Boolean = false,
    resume: Boolean = false,
    profileId: Int = activeProfile(),
    requireCurrentProfile: Boolean = false,
  ): PlaybackQueueSnapshot {
    // Throws IllegalStateException while media-folder access is suspended.
    check(!queueActivationSuspended) { "Media-folder access is changing" }
    // When `requireCurrentProfile` is set, the call is refused if the active profile has changed
    // since the caller chose `profileId`.
    check(!requireCurrentProfile || activeProfile() == profileId) {
      "Playback profile changed"
    }
    require(
      mediaIds.isNotEmpty() && initialOrdinal in mediaIds.indices && initialPositionMs >= 0
    )
    val currentProfile = profile(profileId)
    // Extracts a saved queue id from keys such as "playlist:42" or "bookmarks:7", giving 42 or 7.
    // Other prefixes, or a non-numeric suffix, give null.
    val savedId = contextKey.takeIf {
        it.startsWith("playlist:") || it.startsWith("bookmarks:")
    }?.substringAfter(':')?.toLongOrNull()
    // A key naming a saved queue that no longer exists throws instead of falling back to a fresh
    // queue.
    val selectedSaved = savedId?.let { id ->
      currentProfile.savedQueues.firstOrNull { it.id == id } ?: error("Saved queue was deleted")
    }
    val contextTitleId = titleIdFromKey(contextKey)
    val effectiveTitleId = contextTitleId ?: selectedSaved?.titleId
    // A Title context needs the audiobook flag, a resolvable title id, a non-blank name and at
    // least one member.
    require(
      !bookTitleContext || (
        audiobook && effectiveTitleId != null && !bookTitleName.isNullOrBlank() &&
          bookTitleMembers.isNotEmpty()
        )
    )
    // Each position in `mediaIds` must point, through `bookQueueOrdinals`, at the same media in
    // `bookTitleMembers`, with no repeated ordinal. With members [A,B,C] and mediaIds [B,C],
    // ordinals [1,2] pass, while [0,2] fail because members[0] is A.
    require(
      !bookTitleContext || (
        bookQueueOrdinals.size == mediaIds.size &&
          bookQueueOrdinals.distinct().size == mediaIds.size &&
          bookQueueOrdinals.indices.all { bookTitleMembers.getOrNull(bookQueueOrdinals[it]) == mediaIds[it] }
      )
    )
    // An explicit saved queue wins. In a Title context the search falls back to that title's saved
    // audiobook queue, then to the dynamic queue if it holds the same title.
    val existing = selectedSaved
      ?: if (bookTitleContext) {
        currentProfile.savedQueues.firstOrNull {
          it.kind == 1 && it.titleId == effectiveTitleId
        }
          ?: currentProfile.dynamicQueue.takeIf { it.kind == 1 && it.titleId == effectiveTitleId }
      } else {
        null
      }
    var queue =
      if (existing != null && (resume || (bookTitleContext && savedId == null))) {
          existing.copy(
            checkpoint = existing.checkpoint.let { checkpoint ->
              if (!checkpoint.completed) checkpoint.copy(playRequested = playWhenReady) else {
                val occurrence = if (checkpoint.shuffleEnabled) {
                  checkpoint.shuffleOrder.firstOrNull()
                } else {
                  existing.execution.items.firstOrNull()?.occurrenceId
                }
                checkpoint.copy(occurrenceId = occurrence, positionUs = 0L, playRequested = playWhenReady, completed = false, attemptId = null, historyRecorded = false)
              }
            }
          )
      } else {
        // The creation id comes from `command`, which includes `writerId` and the counter, so
        // every call mints new occurrence ids. In a Title context the items cover all title
        // members, not just the requested subset.
        val createdRevision = revision(
          items(
            command("queue-create") {
              text(contextKey)
              int(mediaIds.size)
              mediaIds.forEach { media(it.key()) }
            },
            if (bookTitleContext) bookTitleMembers else mediaIds,
          )
        )
        // An existing definition is kept. A new Title execution is the subset selected by
        // `bookQueueOrdinals`: members [A,B,C] with ordinals [2,0] give execution [C,A].
        val resultDefinition = existing?.definition ?: createdRevision
        val executionSource = existing?.definition ?: if (bookTitleContext) {
          revision(bookQueueOrdinals.map { createdRevision.items[it] })
        } else {
          createdRevision
        }
        // A null id and creation id make this a dynamic queue, which `replace` stores in
        // `dynamicQueue` rather than in `savedQueues`.
        QueueStateModel(
          existing?.id,
          existing?.creationId,
          kind = if (audiobook) 1 else 0,
          name = existing?.name ?: bookTitleName,
          titleId = existing?.titleId ?: effectiveTitleId,
          definition = resultDefinition,
          execution = executionSource,
          checkpoint = initialCheckpoint(executionSource, initialOrdinal, initialPositionMs, playWhenReady, chosenBindingId),
          bookmarks = existing?.bookmarks ?: emptyList(),
        )
      }
    // Title queues always receive a saved id and collection name through `savedBook`, so they
    // persist as saved collections.
    if (bookTitleContext) queue = savedBook(queue, profileId, checkNotNull(bookTitleName))
    // A reused checkpoint that already has an attempt keeps it. Otherwise a new attempt id is
    // derived from an activation command, with `true` distinguishing it from the `false` used by
    // `beginAttempt`.
    if (queue.checkpoint.attemptId == null && queue.checkpoint.occurrenceId != null) {
      val activation = command("queue-activation") {
        nullable(queue.id)
        nullable(queue.execution.id)
        nullable(queue.checkpoint.occurrenceId)
      }
      val attempt = ids.id("playback-attempt") {
        long(state.writerId)
        bool(true)
        long(activation)
        // Both ids must be present at this point; a null throws IllegalStateException.
        long(checkNotNull(queue.execution.id))
        long(checkNotNull(queue.checkpoint.occurrenceId))
      }
      queue = queue.copy(checkpoint = queue.checkpoint.copy(attemptId = attempt, historyRecorded = false))
    }
    // Writes the restart pointer and the installation's playback slot in one combined change, so
    // `restoreActive` can find this queue in this profile after a restart.
    combined(
      profileId,
      { replace(it, queue).copy(lastQueue = QueueRefModel(queue.id)) },
      { it.copy(playbackProfileSlot = profileId) },
    )
    // Saved queues are reported as permanent playlists with their own context key. `temporary`
    // holds only for dynamic queues.
    return snapshot(
      queue,
      profileId,
    ).copy(
      kind =
        if (queue.id == null) kind else PlaybackQueueKind.PERMANENT_PLAYLIST,
      temporary = temporary && queue.id == null,
      contextKey = if (queue.id == null) contextKey else queueContext(queue),
      albumContext = albumContext || queue.titleId != null,
    ).also {
      active = it
    }
  }

  @Synchronized fun loadActiveQueue(): PlaybackQueueSnapshot? {
    // Returns the in-memory snapshot without rereading the replica.
    return active
  }

  /** While suspended, [materializeQueue] refuses to activate a queue. */
  internal fun suspendQueueActivation(suspended: Boolean) {
    // Not synchronized: a `materializeQueue` call already holding the lock is not stopped by this.
    queueActivationSuspended = suspended
  }

  /** Clears the active queue's restart pointer and returns the future that completes once that change is durable. */
  @Synchronized internal fun deactivateActiveQueue(): CompletableFuture<Unit> {
    // With nothing active there is nothing to clear, so an already completed future is returned.
    val running = active ?: return CompletableFuture.completedFuture(Unit)
    // A null result is treated as no accepted change. `active` is cleared either way, so later
    // checkpoints for the old revision return false.
    val accepted = state.changeProfile(running.sourceProfileId) {
      it.copy(lastQueue = null)
    }
    active = null
    if (accepted == null) return CompletableFuture.completedFuture(Unit)
    // Wakes the writer only after the change has been accepted, then hands back that change's
    // durability future.
    wake()
    return accepted.durable
  }

  @Synchronized fun loadSavedQueue(
    contextKey: String,
    profileId: Int = activeProfile(),
  ): PlaybackQueueSnapshot? {
    // Keys are resolved by prefix. "playlist:" and "bookmarks:" look up a saved id, and "album:"
    // looks for the title's saved audiobook queue and then the dynamic queue. Any other key yields
    // the dynamic queue only when the restart pointer refers to it.
    val profile = profile(profileId)
    val queue =
      when {
        contextKey.startsWith("playlist:") || contextKey.startsWith("bookmarks:") ->
          profile.savedQueues.firstOrNull {
            it.id == contextKey.substringAfter(':').toLongOrNull()
          }
        contextKey.startsWith("album:") -> {
          val titleId = titleIdFromKey(contextKey) ?: return null
          profile.savedQueues.firstOrNull { it.kind == 1 && it.titleId == titleId }
            ?: profile.dynamicQueue.takeIf { it.titleId == titleId }
        }
        // A restart pointer with a null id means the dynamic queue is the current one.
        profile.lastQueue?.id == null && profile.lastQueue != null -> profile.dynamicQueue
        else -> null
      }
    // A queue whose snapshot has no occurrences is reported as absent.
    return queue?.let { snapshot(it, profileId) }?.takeIf { it.occurrences.isNotEmpty() }
  }

  @Synchronized fun saveCheckpoint(
    queueRevisionId: Long,
    checkpoint: PlaybackCheckpoint,
    profileId: Int = activeProfile(),
    audiobook: Boolean = false,
    reactivateCompleted: Boolean = false,
  ): Boolean {
    // Only the current active revision of the same profile can be checkpointed.
    // `reactivateCompleted` passes false to clear the completed flag; otherwise the stored flag is
    // kept.
    val running = active ?: return false
    if (running.sourceProfileId != profileId || running.revisionId != queueRevisionId) return false
    return writeCheckpoint(running, checkpoint, if (reactivateCompleted) false else null)
  }

  // Converts milliseconds to microseconds, so 2500 ms becomes 2_500_000 µs. Shuffle is kept only
  // for kind 0 queues. Moving to a different occurrence drops the attempt id and the history flag,
  // so the next attempt starts over.
  private fun writeCheckpoint(
    running: PlaybackQueueSnapshot,
    checkpoint: PlaybackCheckpoint,
    completedOverride: Boolean?,
  ): Boolean {
    // Returns false if the queue is gone or its execution revision no longer matches the snapshot.
    val queue = ownedQueue(running) ?: return false
    require(
      checkpoint.positionMs >= 0 &&
        (checkpoint.occurrenceId == null ||
          queue.execution.items.any { it.occurrenceId == checkpoint.occurrenceId })
    )
    val sameOccurrence = queue.checkpoint.occurrenceId == checkpoint.occurrenceId
    val updated =
      queue.copy(
        checkpoint =
          queue.checkpoint.copy(
            occurrenceId = checkpoint.occurrenceId,
            positionUs = Math.multiplyExact(checkpoint.positionMs, 1_000L),
            playRequested = checkpoint.playWhenReady,
            repeatEnabled = checkpoint.repeat,
            shuffleEnabled = checkpoint.shuffle && queue.kind == 0,
            preferredBindingKey = checkpoint.chosenBindingId,
            completed = completedOverride ?: queue.checkpoint.completed,
            attemptId = if (sameOccurrence) queue.checkpoint.attemptId else null,
            historyRecorded = sameOccurrence && queue.checkpoint.historyRecorded,
          ),
      )
    val changed = change(running.sourceProfileId) { replace(it, updated) }
    // The in-memory snapshot takes the caller's checkpoint together with the attempt, history and
    // completion state just computed.
    active =
      running.copy(
        checkpoint = checkpoint,
        attemptId = updated.checkpoint.attemptId,
        historyRecorded = updated.checkpoint.historyRecorded,
        completed = updated.checkpoint.completed,
      )
    return changed
  }

  /** Starts a new playback attempt on [occurrenceId] of the active revision and returns its id. */
  @Synchronized fun beginAttempt(
    queueRevisionId: Long,
    occurrenceId: Long,
    transition: Long,
  ): Long? {
    // Only the revision is compared here, not the profile.
    val running = active?.takeIf { it.revisionId == queueRevisionId } ?: return null
    val queue = ownedQueue(running) ?: return null
    require(queue.execution.items.any { it.occurrenceId == occurrenceId })
    // The attempt id is derived from `writerId`, the `false` marker, the transition, the revision
    // and the occurrence.
    val attempt =
      ids.id("playback-attempt") {
        long(state.writerId)
        bool(false)
        long(transition)
        long(queueRevisionId)
        long(occurrenceId)
      }
    val updated =
      queue.copy(
        checkpoint =
          queue.checkpoint.copy(
            occurrenceId = occurrenceId,
            completed = false,
            attemptId = attempt,
            historyRecorded = false,
          )
      )
    change(running.sourceProfileId) { replace(it, updated) }
    // Mirrors the new attempt in memory, so `qualifyPlaybackStart` accepts it.
    active = running.copy(
      attemptId = attempt,
      historyRecorded = false,
      completed = false,
    )
    return attempt
  }

  /** Records the qualified start of the current attempt once, passing the media key to the profile change. */
  @Synchronized fun qualifyPlaybackStart(
    queueRevisionId: Long,
    occurrenceId: Long,
    attemptId: Long,
    mediaId: MediaId,
    positionMs: Long,
  ): Boolean {
    val running = active?.takeIf { it.revisionId == queueRevisionId } ?: return false
    val queue = ownedQueue(running) ?: return false
    val checkpoint = queue.checkpoint
    // Only music queues (kind 0) record qualified starts.
    if (queue.kind != 0) return false
    // Records a start at most once per attempt. A stale attempt or occurrence is ignored.
    if (
      checkpoint.attemptId != attemptId ||
      checkpoint.occurrenceId != occurrenceId ||
      checkpoint.historyRecorded
    ) return false
    // The occurrence must exist in the execution and carry the given media; otherwise `first` or
    // `require` throws.
    val occurrence = queue.execution.items.first { it.occurrenceId == occurrenceId }
    require(occurrence.mediaId == mediaId.key())
    val updated = queue.copy(
      checkpoint = checkpoint.copy(
        positionUs = Math.multiplyExact(positionMs, 1000L),
        historyRecorded = true,
      )
    )
    // Unlike `change`, this call also passes the media key to the replica together with the
    // updated checkpoint.
    val accepted = state.changeProfile(running.sourceProfileId, mediaId.key()) { replace(it, updated) }
    wake()
    active = running.copy(historyRecorded = true)
    return accepted != null
  }

  /**
   * Completes the actual owned execution; an optional final checkpoint is merged atomically before completion.
   */
  @Synchronized fun completePlaybackContext(
    queueRevisionId: Long,
    profileId: Int,
    checkpoint: PlaybackCheckpoint? = null,
  ): Boolean {
    // With a final checkpoint, completion goes through `writeCheckpoint` with playback paused and
    // completed forced true. Without one, only those two flags change.
    val running = active ?: return false
    if (running.revisionId != queueRevisionId || running.sourceProfileId != profileId) return false
    if (checkpoint != null) {
      return writeCheckpoint(running, checkpoint.copy(playWhenReady = false), completedOverride = true)
    }
    val queue = ownedQueue(running) ?: return false
    val updated = queue.copy(
      checkpoint = queue.checkpoint.copy(playRequested = false, completed = true)
    )
    val changed = change(profileId) { replace(it, updated) }
    active = running.copy(completed = true)
    return changed
  }

  /**
   * Creates a permanent playlist from [mediaIds]. A repeated [commandId] returns the playlist it already created;
   * a name that collides with another playlist is rejected.
   */
  @Synchronized fun createPlaylist(
    name: String,
    mediaIds: List<MediaId> = emptyList(),
    commandId: String? = null,
    profileId: Int = activeProfile(),
  ): PermanentPlaylist {
    // An empty media list throws before any id is minted.
    val key = normalizedPlaylistName(name)
    require(mediaIds.isNotEmpty())
    // A given `commandId` is read as 16-digit unsigned hex and reinterpreted as a Long, so
    // "ffffffffffffffff" becomes -1. Invalid hex throws NumberFormatException.
    val creation = commandId?.toULong(16)?.toLong() ?: command("playlist-create") {
      text(name.trim())
      int(mediaIds.size)
      mediaIds.forEach { media(it.key()) }
    }
    // Repeating the same command returns the playlist it created. This lookup runs before the name
    // check, so a retry is not rejected as a duplicate name.
    profile(profileId).savedQueues.firstOrNull { it.kind == 0 && it.creationId == creation }?.let { return playlist(it) }
    // The saved id is derived from the profile slot and the creation id.
    val queueId = ids.savedMusicQueue(profileId, creation)
    // Name uniqueness is checked only among music playlists (kind 0), after normalizing the names.
    require(profile(profileId).savedQueues.none { it.kind == 0 && normalizedPlaylistName(it.name ?: "") == key }) { "A playlist with this name already exists" }
    val queueRevision = revision(items(creation, mediaIds))
    QueueStateModel(
      queueId,
      creation,
      name = name.trim(),
      definition = queueRevision,
      execution = queueRevision,
      checkpoint = initialCheckpoint(queueRevision, 0, 0, false, null),
    )
      .also { change(profileId) { profile -> profile.copy(savedQueues = profile.savedQueues + it) } }
      .let { return playlist(it) }
  }

  /** Renames a saved collection; name collisions are checked only when it is not a Title collection. */
  @Synchronized fun renamePlaylist(
    playlistId: Long,
    name: String,
    profileId: Int = activeProfile(),
  ): Boolean {
    // Title collections (kind 1) skip the collision check. For music playlists the playlist's own
    // name is excluded from the comparison.
    val key = normalizedPlaylistName(name)
    val queue = saved(playlistId, profileId)
    if (queue.kind != 1) {
      require(profile(profileId).savedQueues.none { it.id != playlistId && it.kind == 0 && normalizedPlaylistName(it.name ?: "") == key }) { "A playlist with this name already exists" }
    }
    return change(profileId) { replace(it, queue.copy(name = name.trim())) }
  }

  // The restart pointer is also cleared when it named the deleted queue.
  @Synchronized fun deletePlaylist(
    playlistId: Long,
    profileId: Int = activeProfile(),
  ): Boolean = change(profileId) { delete(it, playlistId) }

  /** Adds a command-scoped occurrence set; existing rows and row order of a playlist are never rewritten. */
  @Synchronized fun appendToPlaylist(
    playlistId: Long,
    mediaIds: List<MediaId>,
    commandId: String,
    profileId: Int = activeProfile(),
  ): PermanentPlaylist {
    require(mediaIds.isNotEmpty())
    require(commandId.isNotBlank())
    // Occurrence ids derive from this creation id, the ordinal and the media. Replaying the same
    // `commandId` therefore reproduces existing ids, and the check below turns it into a no-op.
    val creation = commandId.toULong(16).toLong()
    val queue = saved(playlistId, profileId)
    check(queue.kind == 0) { "Cannot append to Bookmarks" }
    val added = items(creation, mediaIds)
    val existing = queue.definition.items.mapTo(hashSetOf()) { it.occurrenceId }
    if (added.all { it.occurrenceId in existing }) return playlist(queue)
    // Only the definition grows. The execution revision is untouched, so a running queue keeps its
    // current revision.
    val updated = queue.copy(definition = revision(queue.definition.items + added))
    change(profileId) { replace(it, updated) }
    return playlist(updated)
  }

  @Synchronized fun removePlaylistOccurrence(
    playlistId: Long,
    occurrenceId: Long,
    profileId: Int = activeProfile(),
  ): PermanentPlaylist {
    val queue = saved(playlistId, profileId)
    // The occurrence must exist; otherwise `require` throws IllegalArgumentException.
    require(queue.definition.items.any { it.occurrenceId == occurrenceId })
    val items = queue.definition.items.filterNot { it.occurrenceId == occurrenceId }
    val marks = queue.bookmarks.filterNot { it.occurrenceId == occurrenceId }
    // Removing the last occurrence deletes the whole playlist. The returned value is the old
    // playlist with no occurrences or bookmarks.
    if (items.isEmpty()) {
      deletePlaylist(playlistId, profileId)
      return playlist(queue).copy(occurrences = emptyList(), marks = emptyList())
    }
    // Bookmarks on the removed occurrence are dropped with it.
    val updated = queue.copy(definition = revision(items), bookmarks = marks)
    change(profileId) { replace(it, updated) }
    return playlist(updated)
  }

  /** Adds a Listening mark for the exact active Title occurrence and returns its explicit collection. */
  @Synchronized fun markBook(
    queue: PlaybackQueueSnapshot,
    activeOrdinal: Int,
    positionUs: Long,
    sectionLabel: String,
    durationUs: Long?,
  ): PermanentPlaylist {
    // Negative positions, and non-positive known durations, are rejected up front.
    require(positionUs >= 0 && (durationUs == null || durationUs > 0))
    val current = ownedQueue(queue) ?: error("The Title queue is no longer available")
    val ordinal = bookOrdinal(current, queue, activeOrdinal) ?: error("Title occurrence is no longer available")
    val profileId = queue.sourceProfileId
    val occurrence = current.definition.items[ordinal]
    // Spacing rules are evaluated by `admission`. Anything other than ALLOWED throws
    // IllegalStateException.
    check(admission(current, ordinal, positionUs, durationUs) == BookMarkAdmission.ALLOWED) {
      "Bookmark violates configured spacing or duration evidence is unavailable"
    }
    // A dynamic Title queue becomes saved here, so the bookmark always belongs to a collection
    // with an id.
    val saved = savedBook(current, profileId, queue.bookTitleName.orEmpty())
    val mark = BookmarkModel(
      checkNotNull(saved.id).let { ids.bookmark(profileId, it, checkNotNull(occurrence.occurrenceId), positionUs) },
      occurrence.occurrenceId,
      positionUs,
      sectionLabel,
    )
    // A supplied duration is recorded on the marked item, so later spacing checks have it as
    // evidence.
    val items = current.definition.items.mapIndexed { index, item ->
      if (index == ordinal && durationUs != null) item.copy(knownDurationUs = durationUs) else item
    }
    val updatedRevision = revision(items)
    // The checkpoint moves to the mark's position. The attempt id survives only if the occurrence
    // is unchanged.
    val updated = saved.copy(
      definition = updatedRevision,
      checkpoint = current.checkpoint.copy(
        occurrenceId = occurrence.occurrenceId,
        positionUs = positionUs,
        attemptId = if (current.checkpoint.occurrenceId == occurrence.occurrenceId) current.checkpoint.attemptId else null,
        historyRecorded = false,
      ),
      bookmarks = current.bookmarks + mark,
    )
    change(profileId) { replace(it, updated) }
    // The in-memory snapshot is refreshed only when it is running this queue's execution revision
    // in the same profile.
    active?.takeIf { it.sourceProfileId == profileId && current.execution.id == it.revisionId }
      ?.let { active = snapshot(updated, profileId) }
    return playlist(updated)
  }

  @Synchronized fun recordBookDuration(
    queue: PlaybackQueueSnapshot,
    activeOrdinal: Int,
    durationUs: Long,
  ) {
    // Non-positive durations, stale snapshots and non-Title contexts are ignored silently.
    if (durationUs <= 0) return
    val current = ownedQueue(queue) ?: return
    val ordinal = bookOrdinal(current, queue, activeOrdinal) ?: return
    val target = current.definition.items[ordinal]
    // Patches both definition and execution, so the duration is present in whichever revision is
    // read later. `admission` reads the definition.
    fun QueueRevisionModel.patch() = copy(items = items.map {
      if (it.occurrenceId == target.occurrenceId) it.copy(knownDurationUs = durationUs) else it
    })
    change(queue.sourceProfileId) {
      replace(it, current.copy(definition = current.definition.patch(), execution = current.execution.patch()))
    }
  }

  @Synchronized fun removeBookmark(
    playlistId: Long,
    markId: Long,
    profileId: Int = activeProfile(),
  ): Boolean {
    val queue = saved(playlistId, profileId)
    // Only Title collections (kind 1) hold bookmarks. An unknown `markId` leaves the list
    // unchanged.
    require(queue.kind == 1)
    val marks = queue.bookmarks.filterNot { mark -> mark.id == markId }
    return change(profileId) { replace(it, queue.copy(bookmarks = marks)) }
  }

  fun canMarkBook(
    queue: PlaybackQueueSnapshot,
    activeOrdinal: Int,
    mediaId: MediaId,
    positionUs: Long,
    durationUs: Long?,
  ): Boolean =
    synchronized(this) {
      if (closed) return@synchronized false
      val occurrence = queue.occurrences.getOrNull(activeOrdinal) ?: return@synchronized false
      // The caller's media must match the snapshot's occurrence at that ordinal.
      if (occurrence.mediaId != mediaId) return@synchronized false
      val current = ownedQueue(queue) ?: return@synchronized false
      val ordinal = bookOrdinal(current, queue, activeOrdinal)
        ?: return@synchronized false
      admission(current, ordinal, positionUs, durationUs) == BookMarkAdmission.ALLOWED
    }

  @Synchronized fun pruneExpiredCollections(
    retainedMediaIds: Set<MediaId>,
    retainsTitle: (Long) -> Boolean,
  ): Boolean =
    (VALID_PROFILES).fold(false) { mutated, profileId ->
      val queues = profile(profileId).savedQueues.mapNotNull { queue ->
        if (queue.kind == 1) {
          queue.takeIf { retainsTitle(checkNotNull(queue.titleId)) }
        } else {
          val retainedItems = queue.definition.items.filter { retainedMediaIds.contains(it.mediaId.media()) }
          when {
            retainedItems.size == queue.definition.items.size -> queue
            retainedItems.isNotEmpty() -> queue.copy(definition = revision(retainedItems))
            else -> null
          }
        }
      }
      // The restart pointer is dropped when it names a saved queue that was pruned.
      change(profileId) { profile ->
        val last = profile.lastQueue
        profile.copy(
          savedQueues = queues,
          lastQueue = when {
            // A dynamic pointer (null id) always survives pruning.
            last == null -> null
            last.id == null -> last
            queues.isEmpty() -> null
            queues.any { queue -> queue.id == last.id } -> last
            else -> null
          },
        )
      } || mutated
    }

  /** Lists music playlists and, unless [musicOnly], non-empty Title collections, sorted by name and id. */
  @Synchronized fun listPlaylists(
    profileId: Int = activeProfile(),
    musicOnly: Boolean = false,
  ): List<PermanentPlaylist> =
    profile(profileId).savedQueues
      .asSequence()
      .filter { it.kind == 0 || !musicOnly && it.bookmarks.isNotEmpty() }
      .sortedWith(compareBy({ normalizedPlaylistName(it.name.orEmpty()) }, { it.id }))
      .map(::playlist)
      .toList()

  // Returns a saved queue of any kind, or null when the id is missing. An invalid slot still
  // throws from `profile`.
  @Suppress("Unused")
  @Synchronized fun loadPlaylistForProfile(
    playlistId: Long,
    profileId: Int,
  ): PermanentPlaylist? =
    profile(profileId).savedQueues.firstOrNull { it.id == playlistId }?.let(::playlist)

  /** Returns the history generation together with start counts grouped by media and key. */
  @Synchronized fun loadAiPlaybackHistory(profileId: Int = activeProfile()): AiPlaybackHistorySnapshot {
    // Identical entries are counted together, so three equal (media, key) pairs become one
    // `PlaybackStartCount` with count 3.
    val contribution = state.history(profileId)
    return AiPlaybackHistorySnapshot(
      currentGeneration = contribution.header.generation,
      starts = HistoryEntryGrouping(contribution.entries)
        .eachCount()
        .map { (key, count) -> PlaybackStartCount(key.first, key.second, count.toLong()) },
    )
  }

  // Formats a fresh command id as 16 lowercase hex digits, which `createPlaylist` and
  // `appendToPlaylist` parse back. For example, id -1 becomes "ffffffffffffffff". Each call
  // advances `commandOrdinal`, so equal material still yields different ids.
  @Synchronized fun commandId(
    domain: String,
    material: List<String>,
  ): String =
    command(domain) {
      int(material.size)
      material.forEach { text(it) }
    }.toULong().toString(16).padStart(16, '0')

  /** Blocks until accepted writes are saved. */
  fun awaitSaved() {
    await()
  }

  /** Discards the stored state and closes this store. */
  internal fun discardForConfirmedReset() {
    // The discard runs outside the lock. The store is then marked closed and the active snapshot
    // dropped.
    discarding()
    synchronized(this) {
      closed = true
      active = null
    }
  }

  override fun close() {
    // The closing callback runs first, outside the lock; afterwards every profile access throws.
    closing()
    synchronized(this) {
      closed = true
      active = null
    }
  }

  // Gate for every read and write: throws IllegalStateException when closed and
  // IllegalArgumentException for a slot outside 1..3.
  private fun profile(profileId: Int): ProfileStateModel {
    check(!closed)
    require(profileId in VALID_PROFILES)
    return state.profile(profileId)
  }

  // A null result from the replica counts as no change. `wake` runs only on acceptance.
  private fun change(
    profileId: Int,
    transform: (ProfileStateModel) -> ProfileStateModel,
  ): Boolean =
    (state.changeProfile(profileId) { transform(it) } != null)
      .also { if (it) wake() }

  // Applies the profile and installation transforms as one replica change, then wakes only if it
  // was accepted.
  private fun combined(
    profileId: Int,
    transformProfile: (ProfileStateModel) -> ProfileStateModel,
    transformInstallation: (InstallationStateModel) -> InstallationStateModel,
  ): Boolean =
    state.changeCombined(profileId, transformProfile, transformInstallation)
      .also { if (it) wake() }

  private fun saved(
    id: Long,
    profileId: Int,
  ): QueueStateModel =
    profile(profileId).savedQueues.firstOrNull { it.id == id } ?: error("Saved queue was deleted")

  private fun savedBook(
    queue: QueueStateModel,
    profileId: Int,
    title: String,
  ): QueueStateModel =
    if (queue.id != null) queue else queue.copy(
      id = ids.savedBookQueue(profileId, checkNotNull(queue.titleId)),
      name = bookCollectionName(title),
    )

  private fun replace(
    profile: ProfileStateModel,
    queue: QueueStateModel,
  ): ProfileStateModel {
    // A queue without an id is the profile's single dynamic queue and simply replaces it.
    if (queue.id == null) {
      return profile.copy(dynamicQueue = queue)
    }
    // Saving an audiobook queue for the same title as the dynamic audiobook queue empties the
    // dynamic slot. A dynamic restart pointer is then redirected to the saved id, so the title
    // never appears twice.
    val keepDynamic =
      queue.kind == 1 &&
        profile.dynamicQueue.kind == 1 &&
        profile.dynamicQueue.titleId == queue.titleId
    val keepLast =
      if (keepDynamic && profile.lastQueue == QueueRefModel(null)) {
        QueueRefModel(queue.id)
      } else {
        profile.lastQueue
      }
    // Inserts the queue if its id is new and replaces it in place otherwise, keeping list order.
    val saved =
      if (profile.savedQueues.none { it.id == queue.id }) {
        profile.savedQueues + queue
      } else {
        profile.savedQueues.map { if (it.id == queue.id) queue else it }
      }
    return profile.copy(dynamicQueue = if (keepDynamic) emptyQueue() else profile.dynamicQueue, lastQueue = keepLast, savedQueues = saved)
  }

  private fun delete(
    profile: ProfileStateModel,
    id: Long,
  ): ProfileStateModel =
    profile.copy(
      savedQueues = profile.savedQueues.filterNot { it.id == id },
      lastQueue = profile.lastQueue?.takeUnless { it.id == id },
    )

  // Finds the queue a snapshot came from. Null means it was deleted or its execution revision has
  // since changed.
  private fun ownedQueue(snapshot: PlaybackQueueSnapshot): QueueStateModel? {
    val profile = profile(snapshot.sourceProfileId)
    val queueId = snapshot.queueId
    val queue =
      if (queueId != null) {
        profile.savedQueues.firstOrNull { it.id == queueId }
      } else {
        profile.dynamicQueue
      }
    // Comparing execution ids rejects snapshots taken before the queue was rebuilt.
    return queue?.takeIf { it.execution.id == snapshot.revisionId }
  }

  private fun revision(items: List<QueueItemModel>) =
    QueueRevisionModel(ids.queueRevision(items), items)

  private fun items(
    creation: Long,
    media: List<MediaId>,
  ): List<QueueItemModel> =
    media.mapIndexed { ordinal, id ->
      QueueItemModel(ids.queueOccurrence(creation, ordinal, id.key()), id.key())
    }

  // Builds an empty queue whose checkpoint points at the empty revision; `replace` uses it to
  // clear the dynamic slot.
  private fun emptyQueue(): QueueStateModel {
    val empty = revision(emptyList())
    return QueueStateModel(
      definition = empty,
      execution = empty,
      checkpoint = CheckpointModel(empty.id),
    )
  }

  // The occurrence at `ordinal` is selected, or null if the index is out of range. `shuffleOrder`
  // is a random permutation of all occurrence ids, and a null occurrence id throws. Milliseconds
  // become microseconds with an overflow check.
  private fun initialCheckpoint(
    revision: QueueRevisionModel,
    ordinal: Int,
    positionMs: Long,
    playing: Boolean,
    binding: Long?,
  ): CheckpointModel =
    CheckpointModel(
        revisionId = revision.id,
        occurrenceId = revision.items.getOrNull(ordinal)?.occurrenceId,
        positionUs = Math.multiplyExact(positionMs, 1_000L),
        playRequested = playing,
        shuffleOrder = revision.items.map { checkNotNull(it.occurrenceId) }.shuffled(),
        preferredBindingKey = binding,
      )

  private fun command(
    domain: String,
    payload: ContentIds.Input.() -> Unit,
  ): Long =
    ids.id(domain) {
      long(state.writerId)
      // Incremented before use, so the first command of an instance uses ordinal 1. `addExact`
      // throws on overflow.
      commandOrdinal = Math.addExact(commandOrdinal, 1L)
      long(commandOrdinal)
      payload()
    }

  private fun restoreActive(): PlaybackQueueSnapshot? {
    val installation = state.installation()
    // The persisted playback slot is preferred when valid; otherwise the active profile slot is
    // used.
    val selectedPlaybackSlot =
      installation.playbackProfileSlot.takeIf { it in VALID_PROFILES }
    val source = selectedPlaybackSlot ?: installation.activeProfileSlot
    val profile = state.profile(source)
    // No pointer, a saved pointer whose queue is gone, or an empty queue all restore to null.
    val pointer = profile.lastQueue ?: return null
    val queue =
      if (pointer.id == null) {
        profile.dynamicQueue
      } else {
        profile.savedQueues.firstOrNull { it.id == pointer.id } ?: return null
      }
    val factual = snapshot(queue, source)
    return factual.takeIf { it.occurrences.isNotEmpty() }
  }

  private fun bookOrdinal(
    queue: QueueStateModel,
    snapshot: PlaybackQueueSnapshot,
    activeOrdinal: Int,
  ): Int? {
    // Maps a snapshot position to a definition index and confirms that both name the same
    // occurrence. With `bookQueueOrdinals` [2,0], position 1 maps to index 0, but only if item 0
    // still has the snapshot's occurrence id.
    if (!snapshot.bookTitleContext) return null
    val occurrence = snapshot.occurrences.getOrNull(activeOrdinal) ?: return null
    val revisionOrdinal = snapshot.bookQueueOrdinals.getOrNull(activeOrdinal) ?: return null
    return queue.definition.items.getOrNull(revisionOrdinal)
      ?.takeIf { it.occurrenceId == occurrence.occurrenceId }
      ?.let { revisionOrdinal }
  }

  private fun admission(
    queue: QueueStateModel,
    revisionOrdinal: Int,
    positionUs: Long,
    durationUs: Long?,
  ): BookMarkAdmission {
    // Existing bookmarks whose occurrence is no longer in the definition are passed with ordinal
    // -1. Only positive known durations are supplied as evidence.
    val ordinalsByOccurrence = queue.definition.items.mapIndexed { ordinal, item ->
      item.occurrenceId to ordinal
    }.toMap()
    return BookMarkSpacing.evaluate(
      queue.bookmarks.map {
        BookMarkPosition(ordinalsByOccurrence[it.occurrenceId] ?: -1, it.positionUs)
      },
      queue.definition.items.mapIndexedNotNull { index, item ->
        item.knownDurationUs.takeIf { it > 0 }?.let { index to it }
      }.toMap(),
      BookMarkPosition(revisionOrdinal, positionUs),
      durationUs,
      bookmarkMinimumUs,
    )
  }

  companion object {
    /**
     * Profile slots are numbered 1, 2 and 3; `profile`, `restoreActive` and
     * `pruneExpiredCollections` all rely on this range.
     */
    val VALID_PROFILES = 1..3
    const val MAX_STRING_LENGTH = 120

    /**
     * Opens the session and connects the store's wake, await, close and discard callbacks to it,
     * so replica writes are persisted through the session.
     */
    fun open(
      context: Context,
      bookmarkMinSpacingSeconds: Long,
    ): PlayerStateStore = PlayerStateSession.open(context).let {
      PlayerStateStore(
        it.replica,
        bookmarkMinSpacingSeconds,
        it::wake,
        it::awaitSaved,
        it::close,
        discarding = it::discardForConfirmedReset,
      )
    }
  }

}
