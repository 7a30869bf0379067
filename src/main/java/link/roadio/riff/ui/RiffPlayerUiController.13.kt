/*
 * Turns playback engine reports and queue snapshots into the immutable PlayerUiState the UI reads,
 * and forwards transport actions to the playback connection. Store reads and writes run on the
 * worker executor, while results that change state are posted back through the main-looper
 * handler. Before acting, those posted callbacks check the closed flag and that the store
 * reference is unchanged, so late results are dropped. Per-media lookup maps (AI features, PTE,
 * replay gain, inferred genre, book ids, TOC chapters) feed the diagnostics and now-playing
 * fields. Each book duration is recorded at most once per revision, occurrence and duration.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.playback.PlaybackEngineState
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackCheckpoint
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataStorage

class RiffPlayerUiController(
    appContext: Context,
    mainLooper: Looper,
    private val workers: ExecutorService,
    private val dataStorage: ApplicationDataStorage,
    private val bookmarkMinSpacingSeconds: Long,
    private val navigation: PlayerNavigationState,
    private val playbackConnection: PlayerPlaybackConnection,
) : PlayerUiController, AutoCloseable {
    @Volatile private var azClosed = false
    private val context = appContext.applicationContext
    private val main = Handler(mainLooper)
    @Volatile private var selectedStorageAvailable = false
    /**
     * Main-thread callbacks compare this reference by identity, so a result loaded from a store
     * that has since been replaced is ignored.
     */
    private var playerStateStore: PlayerStateStore? = null
    private var activeProfileId = 0
    /**
     * The queue the projection is built from; every engine update rewrites its checkpoint, and it
     * is null when no queue is projected.
     */
    private var activeQueue: PlaybackQueueSnapshot? = null
    @Volatile private lateinit var libraryProjection: PlayerLibraryProjection
    private var tracks: List<BrowserItem> = emptyList()
    /**
     * Keys are (queue revisionId, occurrenceId, durationMs). add() returns false for a key already
     * present, which stops the same duration being recorded twice.
     */
    private val recordedBookDurations = mutableSetOf<Triple<Long, Long, Long>>()
    private var aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint> = emptyMap()
    private var aiPteByMediaId: Map<MediaId, PlayerPteFeature> = emptyMap()
    private var replayGainByMediaId: Map<MediaId, PlayerReplayGainValue> = emptyMap()
    private var topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre> = emptyMap()
    private var effectiveBookMediaIds: Set<MediaId> = emptySet()
    private var tocChaptersByBindingId: Map<Long, List<TocChapter>> = emptyMap()
    /**
     * Reading this before the first assignment throws UninitializedPropertyAccessException.
     */
    override lateinit var state: PlayerUiState
        private set

    /**
     * True for actions that end the row-actions mode: closing it explicitly, starting playback, or
     * opening the playlist selector.
     */
    private fun PlayerUiAction.leavesRowActions(): Boolean =
        this == PlayerUiAction.CloseRowActions ||
            this is PlayerUiAction.Play ||
            this is PlayerUiAction.OpenPlaylistSelector

    /**
     * Both values are read for activeProfileId, so the profile id must already be set when this
     * runs.
     */
    private fun reloadAudiobookPreferences(store: PlayerStateStore) {
        libraryProjection = PlayerLibraryProjection(
            contentMode = store.loadContentMode(activeProfileId),
            audiobookOverrides = store.loadAudiobookOverrides(activeProfileId).toMap(),
        )
    }

    /**
     * Actions not listed here fall through and do nothing; a Seek is dropped when the current
     * now-playing item cannot seek.
     */
    private fun dispatchPlaybackAction(action: PlayerUiAction) {
        when {
            action == PlayerUiAction.Previous -> playbackConnection.previous()
            action == PlayerUiAction.Next -> playbackConnection.next()
            action == PlayerUiAction.TogglePlayback -> playbackConnection.togglePlayback()
            action == PlayerUiAction.ToggleRepeat -> playbackConnection.toggleRepeat()
            action == PlayerUiAction.ToggleShuffle -> playbackConnection.toggleShuffle()
            action is PlayerUiAction.Seek -> if (state.nowPlaying.canSeek) playbackConnection.seek(action.fraction)
        }
    }

    /**
     * Handles three cases. If the engine lost its queue, this drops the projected queue. If the
     * engine is bound to a revision not yet loaded, this loads that revision. Otherwise it
     * projects the engine state onto nowPlaying and the queue fields. The first two cases return
     * early and may call this again later from the main thread.
     */
    internal fun applyPlaybackEngineState(engine: PlaybackEngineState) {
        val currentQueue = activeQueue
        // The engine reports no queue revision without an error: drop the queue projection once the
        // store holds no active queue and the engine still reports none.
        if (engine.queueRevisionId == null && currentQueue != null && engine.error == null) {
            // With no store, the absence of an active queue cannot be confirmed, so the projection
            // is left as it is.
            val store = playerStateStore ?: return
            workers.execute {
                // The store still holds an active queue, so the engine's missing revision is not
                // treated as the queue ending.
                if (store.loadActiveQueue() != null) return@execute
                main.post {
                    if (azClosed || playerStateStore !== store) return@post
                    val stillCurrent = activeQueue
                    // Clears the queue only if it is the same revision captured earlier and the
                    // engine still reports none. The call that follows then reaches the projection
                    // branch with a null queue.
                    if (stillCurrent?.revisionId == currentQueue.revisionId &&
                        playbackConnection.currentState()?.queueRevisionId == null
                    ) {
                        activeQueue = null
                        applyPlaybackEngineState(engine)
                    }
                }
            }
            return
        }
        val boundRevisionId = engine.queueRevisionId
        // The engine is bound to a revision the UI lacks. The store's active queue is used only if
        // its revisionId matches. The engine's latest state is then re-applied, but only if it is
        // still on that revision; any other revision is ignored.
        if (boundRevisionId != null && currentQueue?.revisionId != boundRevisionId) {
            workers.execute {
                val restored = playerStateStore?.loadActiveQueue()
                    ?.takeIf { it.revisionId == boundRevisionId }
                if (restored != null) {
                    activeQueue = restored
                    main.post {
                        playbackConnection.currentState()
                            ?.takeIf { it.queueRevisionId == boundRevisionId }
                            ?.let(::applyPlaybackEngineState)
                    }
                }
            }
            return
        }
        val occurrences = currentQueue?.occurrences.orEmpty()
        // Order follows the shuffle setting. For example, occurrences with ordinals 0, 1, 2 and
        // shuffleOrdinals 2, 0, 1 come out as 1, 2, 0 when shuffle is on.
        val playerOrder = if (engine.shuffle) {
            occurrences.sortedBy { it.shuffleOrdinal }
        } else {
            occurrences.sortedBy { it.ordinal }
        }
        val mediaIds = playerOrder.map { it.mediaId }
        // Set to -1 when the engine's occurrence is not in the projected queue, including when
        // there is no queue.
        val playerIndex = playerOrder.indexOfFirst { it.occurrenceId == engine.occurrenceId }
        val engineMediaId = engine.mediaId
        val item = if (engineMediaId == null) {
            null
        } else {
            // Looks the item up in the selected catalog when there is one, otherwise in the loaded
            // track list. The engine's chosen binding replaces the item's own binding.
            val selectedCatalog = state.root.catalog
            val base = if (selectedCatalog == null) {
                tracks.firstOrNull { it.mediaId == engineMediaId }
            } else {
                selectedCatalog.track(engineMediaId)
            }
            base?.copy(sourceBindingId = engine.chosenBindingId ?: base.sourceBindingId)
        }
        val durationMs = engine.durationMs.coerceAtLeast(0L)
        // A zero duration makes the upper bound Long.MAX_VALUE, so only negative positions are
        // clamped. With duration 4000 ms, a position of 5000 becomes 4000 (fraction 1.0), and -20
        // becomes 0.
        val positionMs = engine.positionMs.coerceIn(0L, durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        val fraction = if (durationMs > 0L) (positionMs.toDouble() / durationMs).toFloat() else 0f
        // Engine artwork comes first; otherwise artwork is derived from the previous and the new
        // media id and binding.
        val artwork = engine.artwork ?: artworkForProjection(
            state.nowPlaying.mediaId,
            state.nowPlaying.artwork,
            engine.mediaId,
            engine.chosenBindingId,
        )

        // Saves the engine's position, flags and binding as the queue's checkpoint; stays null
        // when no queue is projected.
        activeQueue = currentQueue?.copy(
            checkpoint = PlaybackCheckpoint(
                occurrenceId = engine.occurrenceId,
                positionMs = positionMs,
                playWhenReady = engine.playWhenReady,
                repeat = engine.repeat,
                shuffle = engine.shuffle,
                chosenBindingId = engine.chosenBindingId,
            ),
        )
        val snapshot = currentQueue
        val playerOccurrenceNumber = snapshot
            ?.occurrences
            ?.firstOrNull { it.occurrenceId == engine.occurrenceId }
            ?.ordinal
        // Book durations are recorded only in book-title context, with a known duration, and when
        // the engine occurrence is found in the snapshot.
        if (snapshot?.bookTitleContext == true &&
            durationMs > 0L &&
            playerOccurrenceNumber != null &&
            engine.mediaId != null
        ) {
            val occurrence = snapshot.occurrences[playerOccurrenceNumber]
            // The recorded occurrence must hold the media the engine is playing, and its triple
            // must be new.
            if (occurrence.mediaId == engine.mediaId &&
                recordedBookDurations.add(Triple(snapshot.revisionId, occurrence.occurrenceId, durationMs))
            ) {
                workers.execute {
                    runCatching {
                        playerStateStore?.let { store ->
                            store.recordBookDuration(snapshot, playerOccurrenceNumber, durationMs * 1_000L)
                            // Observers are notified only after the store write returns; an
                            // exception from the write is swallowed by runCatching and skips the
                            // notify.
                            main.post { if (!azClosed) notifyObservers() }
                        }
                    }
                }
            }
        }
        updateState {
            val diagnostics = playbackDiagnosticsFor(
                engine.mediaId,
                mediaIds,
                aiFeaturesByMediaId,
                aiPteByMediaId,
                replayGainByMediaId,
                topInferredGenreByMediaId,
            )
            val projectedMediaId = engine.mediaId
            it.copy(
                nowPlaying = it.nowPlaying.copy(
                    mediaId = engine.mediaId,
                    title = engine.title,
                    artist = engine.artist,
                    album = engine.album,
                    currentChapter = currentChapterLabel(
                        chaptersFor(engine.mediaId, engine.chosenBindingId),
                        positionMs,
                        durationMs.takeIf { it > 0L },
                    ),
                    progressFraction = fraction,
                    hasDuration = durationMs > 0L,
                    positionLabel = formatSeconds((positionMs / 1_000L).toInt()),
                    durationLabel = formatSeconds((durationMs / 1_000L).toInt()),
                    playWhenReady = engine.playWhenReady,
                    shuffleEnabled = engine.shuffle,
                    repeat = engine.repeat,
                    shareTrack = snapshot?.bookTitleContext != true && item?.aiReactionEligible == true,
                    shareTitle = snapshot?.bookTitleContext == true,
                    shareEditFields = projectedMediaId != null && projectedMediaId in effectiveBookMediaIds,
                    artwork = artwork,
                ),
                nowPlayingDiagnostics = diagnostics,
                status = engine.error?.let { "Playback error: $it" } ?: it.status,
                activeQueueMediaIds = mediaIds,
                activeQueueIndex = playerIndex,
            )
        }
    }

    /**
     * Builds the state for a queue just submitted, before the engine reports on it. Duration is
     * unknown, so progress is 0, hasDuration is false and the duration label is "0:00", while
     * position, flags and chapter come from the queue's checkpoint.
     */
    private fun applyQueueProjection(
        current: PlayerUiState,
        submittedQueue: PlaybackQueueSnapshot,
        returnScreen: PlayerScreen,
        returnScope: String,
        projectedArtwork: ArtworkUiState,
        presentation: PreparedQueuePresentation,
    ): PlayerUiState {
        val submissionIndex = presentation.index
        val mediaIds = presentation.mediaIds
        val nowPlayingId = mediaIds.getOrNull(submissionIndex)
        val activeItem = presentation.track
        // Starts from the state with A–Z search cancelled, but nowPlaying is derived from the
        // state as it was before.
        val cancelledAzMedia = navigation.cancelAzSearch(current)
        val diagnostics = playbackDiagnosticsFor(
            nowPlayingId,
            mediaIds,
            aiFeaturesByMediaId,
            aiPteByMediaId,
            replayGainByMediaId,
            topInferredGenreByMediaId,
        )
        return cancelledAzMedia.copy(
            screen = returnScreen,
            nowPlaying = current.nowPlaying.copy(
                mediaId = nowPlayingId,
                title = activeItem?.label ?: current.nowPlaying.title,
                artist = activeItem?.artist.orEmpty(),
                album = activeItem?.album.orEmpty(),
                currentChapter = currentChapterLabel(
                    submittedQueue.checkpoint.chosenBindingId?.let { tocChaptersByBindingId[it] }.orEmpty(),
                    submittedQueue.checkpoint.positionMs,
                    durationMs = null,
                ),
                progressFraction = 0f,
                hasDuration = false,
                positionLabel = formatSeconds((submittedQueue.checkpoint.positionMs / 1_000L).toInt()),
                durationLabel = "0:00",
                playWhenReady = submittedQueue.checkpoint.playWhenReady,
                shuffleEnabled = submittedQueue.checkpoint.shuffle,
                repeat = submittedQueue.checkpoint.repeat,
                shareTrack = !submittedQueue.bookTitleContext && activeItem?.aiReactionEligible == true,
                shareTitle = submittedQueue.bookTitleContext,
                artwork = projectedArtwork,
            ),
            nowPlayingDiagnostics = diagnostics,
            status = "$returnScope queue READY · ${submittedQueue.occurrences.size} tracks",
            activeQueueMediaIds = mediaIds,
            activeQueueIndex = submissionIndex,
        )
    }

    /**
     * Sets the availability flag as a side effect. The process store is opened whether or not an
     * active root exists.
     */
    private fun openPlayerStateStoreOrNull(): PlayerStateStore? {
        selectedStorageAvailable = dataStorage.activeRootOrNull() != null
        return PlayerProcessStore.open(context, bookmarkMinSpacingSeconds)
    }

    /**
     * Refreshes availability and the storage choices shown. When the selected root is gone, the
     * status is replaced with a warning; otherwise the status is kept.
     */
    private fun reconcileSelectedStorage() {
        val available = dataStorage.selectedRootAvailable()
        selectedStorageAvailable = available
        updateState {
            val choices = availableDataStorageItems()
            it.copy(
                writeRootSelectionAvailable = available,
                selectableDataStorage = choices,
                status = if (!available) {
                    "Selected external storage was disconnected; stop Riff before changing storage"
                } else {
                    it.status
                },
            )
        }
    }
}
