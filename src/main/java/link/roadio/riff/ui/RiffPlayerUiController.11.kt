/*
 * Runs the player's queue, reaction and AI actions off the main thread and posts their results
 * back to it. Reactions and AI computations go to the `workers` pool. Queue materialization goes
 * to the single `profileWorkers` thread. Results come back through the `main` handler, where
 * request tokens and captured commands reject stale outcomes before `state` changes. Each action
 * snapshots the fields it needs before handing off, so background code works on fixed inputs while
 * the controller keeps changing.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.core.selection.AiHeatmapBuilder
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiQueueGenerator
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.materializeManualQueue
import link.roadio.riff.player.storage.AiPlaybackHistorySnapshot
import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.PlaylistKind

class RiffPlayerUiController(
    private val context: Context,
) : PlayerUiController, AutoCloseable {
    /**
     * Posted callbacks run on the main looper, so token comparisons and `state` writes inside them
     * happen in one thread's order.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The pool is sized by `mediaActionWorkers` from the CPU count. Several builds can finish in
     * any order, which is why results carry request tokens.
     */
    private val workers: ExecutorService =
        Executors.newFixedThreadPool(mediaActionWorkers(Runtime.getRuntime().availableProcessors()))
    /**
     * A single thread runs queue materializations one at a time, in submission order, so two quick
     * play requests never write the store concurrently.
     */
    private val profileWorkers: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * While this is null, the persist methods either record an `operationFailure` or return
     * without doing anything.
     */
    private var playerStateStore: PlayerStateStore? = null
    /**
     * Each heatmap request takes the next value. A result installs only if its token is still the
     * latest. The field is volatile because it is also read and written on worker threads.
     */
    @Volatile
    private var aiHeatmapRequestToken: Long = 0L

    /**
     * This works like the heatmap token, but for PTE availability checks. For example, if request
     * 4 finishes after request 5 was issued, result 4 is discarded.
     */
    @Volatile
    private var aiPteAvailabilityRequestToken: Long = 0L

    /**
     * When this is null, the heatmap rebuild clears `aiHeatmap` instead of building one.
     */
    private var aiAugmentationGeneration: Long? = null
    private var rowActionsReturn: PlayerUiState? = null
    private var tracks = emptyList<BrowserItem>()
    /**
     * The bookmark path looks up source bindings here, while the manual path uses `tracks`.
     */
    private var retainedTracks = emptyList<BrowserItem>()
    private var mediaAliases = emptyMap<MediaId, MediaId>()
    private var aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint> = emptyMap()
    private var aiPteByMediaId: Map<MediaId, PlayerPteFeature> = emptyMap()
    private var audiobookMediaIds: Set<MediaId> = emptySet()
    private var effectiveBookMediaIds: Set<MediaId> = emptySet()
    private val aiSelectionModel: AiSelectionModelConfig = AiSelectionModelConfig()
    private val heatmapValenceCells: Int = 0
    private val heatmapArousalCells: Int = 0
    private val navigation: PlayerNavigationState =
        PlayerNavigationState.initial(tracks, audiobookFiltersEnabled, "")
    private var state: PlayerUiState = initialState()

    /**
     * The maps and sets are copied so a background job keeps the values from the moment it was
     * scheduled.
     */
    private fun currentAiSelectionInput(
        snapshot: PlayerUiState,
    ): AiSelectionCandidateInput =
        AiSelectionCandidateInput(
            tracks = tracks,
            root = snapshot.root,
            reactions = snapshot.reactions.toMap(),
            aiFeaturesByMediaId = aiFeaturesByMediaId.toMap(),
            aiPteByMediaId = aiPteByMediaId.toMap(),
            audiobookMediaIds = audiobookMediaIds.toSet(),
            effectiveBookMediaIds = effectiveBookMediaIds.toSet(),
            mediaAliases = mediaAliases.toMap(),
        )

    private fun scheduleAiPteAvailabilityRebuild() {
        val token = aiPteAvailabilityRequestToken + 1L
        aiPteAvailabilityRequestToken = token
        val input = currentAiSelectionInput(getState())
        workers.execute {
            // Any exception during the check yields `false`, so a failure shows as "unavailable"
            // rather than surfacing an error.
            val analyzed = runCatching {
                AiQueueGenerator.isPteAvailable(
                    candidates = buildAiQueueCandidates(
                        input = input,
                        history = AiPlaybackHistorySnapshot(0L, emptyList()),
                    ),
                    settings = aiSelectionModel,
                )
            }.getOrDefault(false)
            main.post {
                // Results of superseded requests are dropped.
                if (token == aiPteAvailabilityRequestToken) {
                    updateState { it.copy(aiPteAvailable = analyzed) }
                }
            }
        }
    }
    private fun scheduleAiHeatmapRebuild() {
        val token = aiHeatmapRequestToken + 1L
        aiHeatmapRequestToken = token
        // With augmentation off or no features, there is nothing to plot, so the existing heatmap
        // is cleared without starting a worker.
        if (aiAugmentationGeneration == null || aiFeaturesByMediaId.isEmpty()) {
            updateState { snapshot ->
                if (token == aiHeatmapRequestToken) {
                    snapshot.copy(aiHeatmap = null)
                } else {
                    snapshot
                }
            }
            return
        }
        // Catalog facts are preferred. The fallback derives facts from `tracks` and skips items
        // that have no media id.
        val playableFacts = getState().root.catalog?.trackFacts()
            ?: tracks.mapNotNull { item ->
                item.mediaId?.let { mediaId ->
                    BrowserTrackFact(
                        mediaId = mediaId,
                        playable = item.playable,
                        reactionKey = item.reactionKey,
                        sourceBindingId = item.sourceBindingId,
                    )
                }
            }
        // Root, reactions, selection and features are captured before the handoff so the build
        // uses one consistent view.
        val root = getState().root
        val reactions = getState().reactions
        val selection = getState().aiSelection
        val features = aiFeaturesByMediaId
        workers.execute {
            val effectiveBanned = effectiveAiBannedMediaIds(root, reactions)
            val candidates = playableFacts.mapNotNull { fact ->
                val mediaId = fact.mediaId
                // Audiobook and book entries never appear in the heatmap. Banned tracks stay in,
                // with `explicitBan` marking them.
                if (mediaId == null ||
                    mediaId in audiobookMediaIds ||
                    mediaId in effectiveBookMediaIds
                ) {
                    null
                } else {
                    AiQueueCandidate(
                        mediaId = mediaId,
                        sourceBindingId = fact.sourceBindingId,
                        playable = fact.playable,
                        explicitBan = mediaId in effectiveBanned,
                    )
                }
            }
            // The arousal ceiling and valence preference come from the selection captured at
            // request time, which the install check below compares against the current one.
            val heatmap = AiHeatmapBuilder.build(
                candidates = candidates,
                features = features,
                valenceCells = heatmapValenceCells,
                arousalCells = heatmapArousalCells,
                arousalCeiling = selection.arousal,
                valencePreference = selection.valence,
            )
            main.post {
                if (shouldInstallAiHeatmapResult(
                        requestToken = token,
                        activeToken = aiHeatmapRequestToken,
                        requestedSelection = selection,
                        currentSelection = getState().aiSelection,
                    )
                ) {
                    // The result is installed directly rather than through `updateState`, after
                    // `navigation` records the new hierarchy.
                    val snapshot = getState().copy(aiHeatmap = heatmap)
                    navigation.rememberHierarchy(snapshot)
                    state = snapshot
                    notifyObservers()
                } else if (token == aiHeatmapRequestToken) {
                    // The selection changed while building; build again for the current one.
                    scheduleAiHeatmapRebuild()
                }
            }
        }
    }
    private fun persistBookmarkQueue(selected: BrowserItem) {
        // Only playable bookmark rows that carry a mark id continue. Otherwise the method returns
        // without reporting anything.
        val bookmarkMarkId = selected.bookmarkMarkId
        if (!selected.playable || bookmarkMarkId == null) return
        val store = playerStateStore ?: return
        val command = captureCommand(store)
        val playlistId = selected.playlistId ?: return
        val sourceTracks = retainedTracks
        val root = getState().root
        // The playback filter is remembered and observers are notified right away, before the
        // queue exists.
        state = navigation.rememberPlaybackFilter(getState(), rowActionsReturn)
        notifyObservers()
        profileWorkers.execute {
            runCatching {
                val profileId = command.profileId
                // `first` throws if the BOOK playlist or the mark is gone. `runCatching` turns
                // that into an `operationFailure`.
                val playlist = store.listPlaylists(profileId)
                    .first { it.playlistId == playlistId && it.kind == PlaylistKind.BOOK }
                val mark = playlist.marks.first { it.markId == bookmarkMarkId }
                // The row's own binding wins. Otherwise the first playable retained track matching
                // the occurrence at `mark.ordinal` supplies it, and an out-of-range ordinal throws
                // into the failure path.
                val sourceBindingId = selected.sourceBindingId ?: sourceTracks
                    .firstOrNull { item ->
                        item.mediaId == playlist.occurrences[mark.ordinal].mediaId && item.playable
                    }
                    ?.sourceBindingId
                val mediaIds = playlist.occurrences.map { it.mediaId }
                // Outgoing playback must be saved before the queue is replaced. If the flush
                // fails, `check` throws and the command completes with a failure.
                check(PlayerPlaybackBridge.flushForContextChange()) { "Unable to save outgoing playback" }
                // The position is converted from microseconds: 90_500_000 µs becomes 90_500 ms.
                // The context name drops the prefix, so "Bookmarks for Dune" becomes "Dune". Known
                // bindings are the indices 0 to n-1.
                store.materializeQueue(
                    occurrences = mediaIds,
                    kind = PlaybackQueueKind.PERMANENT_PLAYLIST,
                    shuffle = true,
                    repeatAll = false,
                    currentOrdinal = mark.ordinal,
                    currentPositionMs = mark.positionUs / 1_000L,
                    sourceBindingId = sourceBindingId,
                    sourceRef = "bookmarks:$playlistId",
                    tailAnchor = true,
                    contextName = playlist.name.removePrefix("Bookmarks for "),
                    knownMediaIds = mediaIds,
                    knownSourceBindings = mediaIds.indices.toList(),
                    enabled = true,
                    profileId = profileId,
                    clearWhenEmpty = true,
                )
            }
                .onSuccess { queue ->
                    completeQueueCommand(
                        command,
                        queue,
                        selected.label,
                        prepareQueuePresentation(root, sourceTracks, queue),
                    )
                }
                .onFailure { error ->
                    completeCommand(command) {
                        it.copy(operationFailure = error.asPlayerStateFailure())
                    }
                }
        }
    }

    private fun persistManualQueue(itemId: String) {
        val snapshot = getState()
        val node = snapshot.currentNode()
        val selected = rowById(node.children, itemId) ?: return
        // Bookmark rows take their own path, which rebuilds the queue from the stored bookmark
        // playlist.
        if (selected.bookmarks) {
            persistBookmarkQueue(selected)
            return
        }
        // A missing store is reported to the UI here, unlike the bookmark path, which returns
        // silently.
        val store = playerStateStore ?: run {
            updateState {
                it.copy(operationFailure = "Player state is unavailable")
            }
            return
        }
        val command = captureCommand(store)
        Log.i("RiffQueue", "manual_play_accepted profile=${command.profileId} item=$itemId")
        val sourceTracks = tracks
        // The filter is recorded before any background work, the same as in the bookmark path.
        state = navigation.rememberPlaybackFilter(getState(), rowActionsReturn)
        notifyObservers()
        profileWorkers.execute {
            runCatching {
                // `return@execute` leaves the task body itself, so neither `onSuccess` nor
                // `onFailure` runs and no completion is posted for `command`.
                val projection = contextualPlayProjection(node, itemId)
                    ?: return@execute
                val mediaIds = mediaIdsInOrder(projection.tracks)
                Log.i("RiffQueue", "manual_play_prepared count=${mediaIds.size}")
                if (mediaIds.isEmpty()) return@execute
                // A playlist row names the queue after itself, a permanent playlist uses the
                // node's label, and anything else is "Manual".
                val label = if (projection.selected.kind == BrowserKind.PLAYLIST) {
                    projection.selected.label
                } else if (projection.permanentPlaylist) {
                    node.label
                } else {
                    "Manual"
                }
                // All three conditions must hold. The presentation then uses the projection's full
                // source tracks instead of only the projected ones.
                val albumBook = projection.albumContext &&
                    projection.audiobook &&
                    snapshot.contentMode == ContentMode.AUDIOBOOK
                val queue = materializeManualQueue(
                    store = store,
                    profileId = command.profileId,
                    projection = projection,
                    root = snapshot.root,
                    contentMode = snapshot.contentMode,
                )
                Log.i("RiffQueue", "manual_play_ready revision=${queue.revisionId} count=${queue.occurrences.size}")
                val presentationTracks = if (albumBook) projection.sourceTracks else projection.tracks
                // `sourceTracks` is the `tracks` value captured when the play was accepted, not
                // the value at completion.
                val presentation = prepareQueuePresentation(snapshot.root, sourceTracks, queue, presentationTracks)
                Triple(queue, label, presentation)
            }
                .onSuccess { prepared ->
                    val (queue, label, presentation) = prepared
                    completeQueueCommand(command, queue, label, presentation)
                }
                .onFailure { error ->
                    Log.w("RiffQueue", "manual_play_failed type=${error.javaClass.simpleName}")
                    completeCommand(command) {
                        it.copy(operationFailure = error.asPlayerStateFailure())
                    }
                }
        }
    }

    private fun persistReaction(
        objectKey: String,
        requested: Preference,
        toggleBan: Boolean,
    ) {
        val store = playerStateStore ?: run {
            updateState {
                it.copy(operationFailure = "Reaction storage is unavailable")
            }
            return
        }
        val command = captureCommand(store)
        // Reactions use the shared pool, so they can run alongside a queue write on
        // `profileWorkers`.
        workers.execute {
            runCatching {
                store.rateObject(
                    profileId = command.profileId,
                    objectKey = objectKey,
                    preference = requested,
                    lastScope = command.scopeKey(),
                )
                // The ban is toggled only after the rating is stored. If `rateObject` throws, the
                // ban is left unchanged.
                if (toggleBan) store.toggleAiBan(command.profileId, objectKey)
            }.onSuccess {
                // The reaction is merged only while the captured profile and operation generation
                // are still current. After a profile switch, the result is dropped.
                updateState { value ->
                    if (!command.isCurrentScope(value.profileId, value.operationGeneration)) {
                        value
                    } else {
                        value.copy(reactions = value.reactions + (objectKey to requested))
                    }
                }
                // Reactions feed `effectiveAiBannedMediaIds`, so the heatmap is rebuilt. This call
                // runs on a worker thread, which is why the token fields are shared across
                // threads.
                if (command.isCurrentScope(state.profileId, state.operationGeneration)) {
                    scheduleAiHeatmapRebuild()
                }
            }.onFailure { error ->
                completeCommand(command) {
                    it.copy(operationFailure = error.asPlayerStateFailure())
                }
            }
        }
    }
}
