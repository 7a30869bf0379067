/*
 * Keeps the player UI state and applies every change on the main-thread handler, where the new
 * state is stored, the hierarchy is remembered and observers are notified. Profile-scoped work
 * captures the store, profile id and command epoch, and its result lands only if all three still
 * match. Resetting from the store bumps the epoch, so results from older commands are dropped.
 * Each notification derives bookmark and A–Z fields from the active queue and playback state, then
 * may start an A–Z search on a worker pool. That search posts its snapshot back and is ignored
 * unless its token and query are still current.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataStorage

class RiffPlayerUiController(
    context: Context,
    dataStorage: ApplicationDataStorage,
    engine: TingleAudioEngine,
    private var playerStateStore: PlayerStateStore?,
    private val externalTtsFactory: (String) -> ExternalPlayerTts,
) : PlayerUiController, AutoCloseable {
    @Volatile
    private lateinit var libraryProjection: PlayerLibraryProjection
    private val dataStorage = dataStorage
    /**
     * Starts at 1, and reset falls back to 1 when there is no store or it reports no active
     * profile.
     */
    private var activeProfileId = 1
    private var draftProfileId: Int? = null
    private var playlistWriteProfile: Int? = null
    private var activeQueue: PlaybackQueueSnapshot? = null
    /**
     * Part of every captured command context, so incrementing it invalidates every command
     * captured earlier.
     */
    private var commandEpoch = 0L
    /**
     * Volatile because it is checked from posted work; once true, state updates and A–Z scheduling
     * do nothing.
     */
    @Volatile private var azClosed = false
    private var azFuture: Future<*>? = null
    private var azPrepared: AzPreparedSection? = null
    private var azRequest: AzSearchQuery? = null
    /**
     * Changes on every search submission or cancellation; a finished search applies its result
     * only if the token it captured still equals this value.
     */
    private var azRequestToken = 0L
    private var bookmarkWriteInProgress = false
    private var currentPlaybackCatalog: PlayerPlaybackCatalog? = null
    private var rowActionsReturn: PlayerUiState? = null
    private val main: Handler
    private val azWorkers: ExecutorService
    private val observers: CopyOnWriteArrayList<(PlayerUiState) -> Unit>
    private var settingsController: PlayerSettingsController
    private val playbackConnection: PlayerPlaybackConnection

    private companion object {
        val SETTINGS_DRAFT_SCREENS = setOf(
            PlayerScreen.SETTINGS_SPEED,
            PlayerScreen.SETTINGS_EQ,
            PlayerScreen.SETTINGS_GESTURES,
            PlayerScreen.SETTINGS_SLEEP,
            PlayerScreen.SETTINGS_SLEEP_DEDICATED,
            PlayerScreen.SETTINGS_SLEEP_SCROLL,
        )
    }

    private fun resetPlayerProjectionFromStore() {
        // The epoch is bumped first, so a command captured for the previous store or profile fails
        // commandIsCurrent even if the profile id turns out the same.
        commandEpoch += 1
        activeProfileId = playerStateStore?.activeProfile() ?: 1
        playerStateStore?.let(::reloadAudiobookPreferences) ?: run {
            libraryProjection = PlayerLibraryProjection()
        }
        draftProfileId = null
        val location = dataStorage.selection().location.toPlayer()
        // A load that throws is swallowed, and the profile then gets default settings for the
        // current data location.
        val committedSettings = playerStateStore
            ?.let { store ->
                runCatching { store.loadSettingsForProfile(activeProfileId, location) }
                    .getOrNull()
            }
            ?: PlayerSettings(dataLocation = location)
        // Replay-gain mode and target are read from the outgoing controller before it is replaced,
        // so they survive the reset. The backlight setting comes from the installation, and
        // everything else comes from the stored profile.
        settingsController = PlayerSettingsController(
            committedSettings.copy(
                dimBacklight = installationDimBacklight(),
                replayGainMode = settingsController.snapshot().committed.replayGainMode,
                replayGainTarget = settingsController.snapshot().committed.replayGainTarget,
            ),
            persist = ::persistSettings,
        )
        activeQueue = playerStateStore?.loadActiveQueue()
    }

    private fun captureCommand(
        store: PlayerStateStore,
    ): ProfileCommandContext<PlayerStateStore> =
        ProfileCommandContext(store, activeProfileId, commandEpoch)

    /**
     * A command is current only while the controller is open and its store instance, profile id
     * and epoch all still match.
     */
    private fun commandIsCurrent(command: ProfileCommandContext<PlayerStateStore>): Boolean =
        !azClosed && command.isCurrent(playerStateStore, activeProfileId, commandEpoch)

    private fun completeCommand(
        command: ProfileCommandContext<PlayerStateStore>,
        transform: PlayerUiState.() -> PlayerUiState,
    ) = updateState { if (commandIsCurrent(command)) transform() else this }


    private fun completeQueueCommand(
        command: ProfileCommandContext<PlayerStateStore>,
        queue: PlaybackQueueSnapshot,
        label: String,
        presentation: PreparedQueuePresentation,
    ) = completeCommand(command) {
        // These side effects run inside the transform, so they happen only on the main thread and
        // only for a current command.
        activeQueue = queue
        playbackConnection.activateReadyQueue()
        applyQueueProjection(
            old = this,
            queue = queue,
            screen = PlayerScreen.PLAYBACK,
            label = label,
            artwork = ArtworkUiState(bindingId = queue.checkpoint.chosenBindingId),
            presentation = presentation,
        )
    }

    private val navigation: PlayerNavigationState
    private var effectiveBookMediaIds: Set<MediaId>
    private var tocChaptersByBindingId: Map<Long, List<TocChapter>>
    private lateinit var state: PlayerUiState

    private fun updateState(transform: PlayerUiState.() -> PlayerUiState) {
        // Always posted, even from the main thread, so the update runs after the current call
        // returns.
        main.post { updateStateOnMain(transform) }
    }

    private fun updateStateOnMain(transform: PlayerUiState.() -> PlayerUiState) {
        if (azClosed) return
        val heatmapSource = state.reactions
        val next = transform(state)
        navigation.rememberHierarchy(next)
        state = next
        notifyObservers()
        // Reactions are compared with the pre-transform value, so the heatmap and availability
        // rebuilds are scheduled only when a transform actually changed them.
        if (state.reactions != heatmapSource) {
            scheduleAiHeatmapRebuild()
            scheduleAiPteAvailabilityRebuild()
        }
    }

    private fun notifyObservers() {
        // The remembered playlist-writing profile is kept only while a playlist mutation is still
        // in progress.
        if (!state.playlistMutationInProgress) playlistWriteProfile = null
        val queue = activeQueue
        val occurrence = queue?.occurrences?.firstOrNull { it.occurrenceId == queue.checkpoint.occurrenceId }
        val currentState = playbackConnection.currentState()
        // Only durations and positions that still fit in microseconds are converted.
        val durationUs = currentState
            ?.takeIf { state ->
                state.queueRevisionId == queue?.revisionId &&
                    state.occurrenceId == occurrence?.occurrenceId &&
                    state.durationMs in 1..(Long.MAX_VALUE / 1000L)
            }
            ?.let { state -> state.durationMs * 1000L }
        // Unlike duration, a position of zero is accepted.
        val positionUs = queue?.checkpoint?.positionMs
            ?.takeIf { it in 0..(Long.MAX_VALUE / 1000L) }
            ?.let { it * 1000L }
        // Every condition must hold, and a missing store makes the store check false, so the
        // button is disabled.
        val bookEnabled = bookmarkPolicy.allowed &&
            !bookmarkWriteInProgress &&
            queue != null &&
            occurrence != null &&
            positionUs != null &&
            playerStateStore?.canMarkBook(
                snapshot = queue,
                ordinal = occurrence.ordinal,
                mediaId = occurrence.mediaId,
                positionUs = positionUs,
                durationUs = durationUs,
            ) == true
        state = state.copy(
            nowPlaying = state.nowPlaying.copy(
                hasBookmark = effectiveBookMediaIds.contains(state.nowPlaying.mediaId),
            ),
            albumsButtonEnabled = bookEnabled,
        )
        // Leaving the A–Z, row-actions and playlist-selector screens discards any A–Z draft and
        // pending auto-apply.
        if (state.screen !in setOf(
                PlayerScreen.AZ_SEARCH,
                PlayerScreen.ROW_ACTIONS,
                PlayerScreen.PLAYLIST_SELECTOR,
            )
        ) {
            state = state.copy(
                azDraftSteps = null,
                azAutoApplyPending = false,
            )
        }
        if (state.azDraftSteps == null) navigation.clearSearchReturn()
        if (state.screen != PlayerScreen.ROW_ACTIONS &&
            state.screen != PlayerScreen.PLAYLIST_SELECTOR) rowActionsReturn = null
        // Return steps are rebuilt from the breadcrumb between the browser path and the applied
        // A–Z steps, using the A–Z steps remembered for each container path.
        state = state.copy(
            azReturnSteps = azBreadcrumbScopes(
                root = state.root,
                begin = state.browserPath,
                end = state.azSteps,
            ) { path -> navigation.containers[path]?.azSteps.orEmpty() },
        )
        // Runs before observers see the state, and a search it starts can post a later state
        // update.
        scheduleAzSearch()
        observers.forEach { observer -> observer(state) }
    }

    private fun scheduleAzSearch() {
        if (azClosed) return
        // Off the hierarchy and A–Z screens, the running search is cancelled and the token bumped,
        // so a result already posted is discarded.
        if (state.screen != PlayerScreen.HIERARCHY &&
            state.screen != PlayerScreen.AZ_SEARCH
        ) {
            azFuture?.cancel(true)
            azRequest = null
            azRequestToken++
            return
        }
        val query = state.azQuery()
        val cached = state.currentAzSnapshot()
        // A snapshot already matches the current query, so any in-flight search is obsolete and is
        // cancelled.
        if (cached != null) {
            if (azRequest != null) {
                azFuture?.cancel(true)
                azRequest = null
                azRequestToken++
            }
            return
        }
        // An identical query already running is left to finish rather than restarted.
        if (azRequest?.sameAs(query) == true) return
        azFuture?.cancel(true)
        azRequest = query
        val token = ++azRequestToken
        azFuture = azWorkers.submit(Runnable {
            try {
                // The prepared section is reused across queries while the source is unchanged and
                // rebuilt when the source differs.
                val prepared = azPrepared
                    ?.takeIf { it.source == query.source }
                    ?: AzPreparedSection(query.source).also {
                        azPrepared = it
                    }
                val snapshot = prepared.snapshot(query)
                main.post {
                    // A result is dropped if a newer search started or the state's query has
                    // changed since submission.
                    if (token != azRequestToken || !query.sameAs(state.azQuery())) return@post
                    azRequest = null
                    val focusedPath =
                        state.azDisplayedSteps() == (query.draft ?: query.applied)
                    val previousFocus = if (focusedPath) state.selectorIndex else 0
                    val previousOffset = if (focusedPath) state.selectorOffset else 0
                    val firstDraftId = if (focusedPath) {
                        state.focusedItemId
                    } else {
                        snapshot.draftItems.firstOrNull()?.id
                    }
                    var next = state.copy(
                        selectorIndex = previousFocus,
                        selectorOffset = previousOffset,
                        focusedItemId = firstDraftId,
                        azResults = snapshot,
                    )
                    // Auto-apply needs the pending flag, the auto-search setting, and the draft
                    // result count to fit the visible capacity.
                    if (
                        next.azAutoApplyPending &&
                        next.settings.autoSearch &&
                        shouldAutoApplyAzSearch(
                            draftPath = true,
                            totalDraft = snapshot.draftItems.size,
                            visibleRows = next.azVisibleCapacity,
                        )
                    ) {
                        next = applyAzSearch(next)
                    }
                    next = next.copy(
                        azAutoApplyPending = false,
                    )
                    // Assigns the state directly instead of calling updateStateOnMain, so no
                    // reactions comparison is made here.
                    navigation.rememberHierarchy(next)
                    state = next
                    notifyObservers()
                }
            } catch (_: CancellationException) {
            }
        })
    }

    private fun chaptersFor(mediaId: MediaId?, bindingId: Long?): List<TocChapter> {
        if (mediaId == null || bindingId == null) return emptyList()
        // When the catalog knows the track, its chapters for the binding win, even if empty; the
        // table-of-contents map is only a fallback.
        currentPlaybackCatalog?.lookup(mediaId = mediaId)?.let { track ->
            return track.chapters[bindingId].orEmpty()
        }
        return tocChaptersByBindingId[bindingId].orEmpty()
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    private fun formatSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

}
