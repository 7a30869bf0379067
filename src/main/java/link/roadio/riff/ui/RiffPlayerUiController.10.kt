/*
 * Keeps a PlayerUiState and answers bookmark, AI queue and AI playlist requests by taking what it
 * needs from that state on the calling thread, doing store and generation work on an executor, and
 * handing results back through the main Handler or the command helpers. Bookmark marking checks
 * the live playback pointer against the active queue snapshot before writing. AI queue generation
 * flushes outgoing playback, then turns the candidates into a stored queue. The AI playlist
 * selector path uses a request token to drop superseded results, and the playlist mutation flag
 * keeps mutations from overlapping.
 */
package link.roadio.riff.ui

import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.PlaylistKind

// Bookmark, AI queue and AI playlist selector work runs on worker threads and hands
// the resulting state changes back to the controller.
class RiffPlayerUiController private constructor(
    private val context: Context,
    private val main: Handler,
    private val workers: ExecutorService,
    private val profileWorkers: ExecutorService,
    private val aiSelectionModel: AiSelectionModelConfig,
    private val playbackConnection: PlayerPlaybackConnection,
    private val playlistActions: PlayerPlaylistActions,
) : PlayerUiController, AutoCloseable {
    /**
     * beginPlaylistWrite copies this value into playlistWriteProfile.
     */
    private var activeProfileId = ProfileRegistry.defaultProfileId
    /**
     * When this is null, persistAiQueue reports that player state is unavailable, while
     * markBookmark and prepareAiPlaylistSelector return without doing anything.
     */
    private var playerStateStore: PlayerStateStore? = null
    /**
     * Reloaded from the store after each successful bookmark save; markBookmark uses it only when
     * bookTitleContext is set.
     */
    private var activeQueue: PlaybackQueueSnapshot? = null
    private var playlistWriteProfile: Int? = null
    private lateinit var state: PlayerUiState

    /**
     * Emptied after every successful bookmark save.
     */
    private val recordedBookDurations = mutableSetOf<Triple<Long, Long, Long>>()

    /**
     * While true, further markBookmark calls return early. It is set before the worker job is
     * queued and cleared through main.post whether the save succeeds or fails.
     */
    private var bookmarkWriteInProgress = false

    /**
     * Returns false while another playlist mutation is running. Otherwise it sets the flag and
     * clears any old playlistStatus before observers are notified, so the busy state is visible
     * before work starts. The caller must clear the flag later.
     */
    private fun beginPlaylistMutation(): Boolean {
        if (getState().playlistMutationInProgress) return false
        state = getState().copy(playlistMutationInProgress = true, playlistStatus = null)
        notifyObservers()
        return true
    }

    private fun beginPlaylistWrite(): Boolean {
        if (!beginPlaylistMutation()) return false
        playlistWriteProfile = activeProfileId
        return true
    }

    /**
     * Each guard returns silently, so a bookmark is written only when the pointer's queue revision
     * matches the active snapshot and it refers to a known occurrence.
     */
    private fun markBookmark() {
        val policy = bookmarkPolicy
        if (!policy.allowed || !getState().bookmarkMarkAllowed) return
        val queue = activeQueue?.takeIf { it.bookTitleContext } ?: return
        val pointer = playbackConnection.currentState() ?: return
        if (pointer.queueRevisionId != queue.revisionId || pointer.mediaId == null) return
        // Both the occurrence id and the media id must match, so a reused occurrence id that now
        // holds a different track is rejected.
        val occurrence = queue.occurrences.firstOrNull { it.occurrenceId == pointer.occurrenceId && it.mediaId == pointer.mediaId }
            ?: return
        val title = pointer.title
        val activeStore = playerStateStore ?: return
        // The store keeps book positions in microseconds.
        val offset = Math.multiplyExact(pointer.positionMs.coerceAtLeast(0L), 1_000L)
        // A zero or negative duration becomes null instead of a microsecond value.
        val duration = pointer.durationMs.takeIf { it > 0L }?.let { Math.multiplyExact(it, 1_000L) }
        if (!activeStore.canMarkBook(queue, occurrence.ordinal, occurrence.mediaId, offset, duration)) return
        if (bookmarkWriteInProgress) return
        bookmarkWriteInProgress = true
        notifyObservers()
        workers.execute {
            runCatching {
                // awaitSaved makes success mean the write is persisted, not only queued.
                val playlist = activeStore.markBook(queue, occurrence.ordinal, offset, title, duration)
                activeStore.awaitSaved()
                playlist
            }
                .onSuccess {
                    // Only the main thread resets the flag and the active queue, so these fields
                    // are not written from the worker.
                    main.post {
                        bookmarkWriteInProgress = false
                        activeQueue = activeStore.loadActiveQueue()
                        recordedBookDurations.clear()
                        notifyObservers()
                    }
                    // The playlist projection is rebuilt with a "Bookmark saved" status after the
                    // write.
                    updatePlaylistProjection(projectPlaylistRoot()) { old, root ->
                        old.copy(root = root, status = "Bookmark saved")
                    }
                }
                .onFailure { failure ->
                    main.post { bookmarkWriteInProgress = false }
                    // Falls back to a fixed text when the exception carries no message.
                    updateState { it.copy(status = failure.message ?: "Bookmark could not be saved") }
                }
        }
    }

    /**
     * Volatile because completeCommand's lambda writes it and sourceMediaIds reads it, possibly on
     * different threads.
     */
    @Volatile
    private var pendingAiQueue: List<AiQueueCandidate>? = null

    /**
     * Each selector request takes the next value, and a result is applied only while its token is
     * still the newest.
     */
    @Volatile
    private var aiRequestToken = 0L

    /**
     * "New Playlist" with a null id always comes first. A missing store or a failing listPlaylists
     * leaves only that entry; otherwise the MUSIC playlists follow in store order.
     */
    private fun musicPlaylistChoices(): List<PlaylistSelectorUiItem> =
        listOf(PlaylistSelectorUiItem(null, "New Playlist")) +
            runCatching { playerStateStore?.listPlaylists().orEmpty() }.getOrDefault(emptyList())
                .filter { it.kind == PlaylistKind.MUSIC }
                .map { PlaylistSelectorUiItem(it.playlistId, it.name) }

    /**
     * The "ai:generated" id selects the pending AI draft. Any other id is looked up in the browser
     * tree, and playlist items, unknown ids and a null id all give an empty list.
     */
    private fun sourceMediaIds(sourceItemId: String?): List<MediaId> =
        if (sourceItemId == "ai:generated") {
            pendingAiQueue.orEmpty().map { it.mediaId }
        } else {
            sourceItemId?.let { findBrowserItem(getState().root, it) }
                ?.takeIf { it.kind != BrowserKind.PLAYLIST }
                ?.let { mediaIdsInOrder(materializedHierarchyTracks(it)) }
                .orEmpty()
        }

    private fun persistAiQueue() {
        val store = playerStateStore
        if (store == null) {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // The command context, selection, bands and candidate input are captured before dispatch,
        // so later state changes do not reach the running job.
        val context = captureCommand(store)
        val aiSelection = getState().aiSelection
        // PTE bands are sent only while aiPteAvailable is set; otherwise an empty set is passed.
        val pteBands = aiSelection.pteBands.takeIf { getState().aiPteAvailable } ?: emptySet()
        val candidateInput = currentAiSelectionInput(getState())
        profileWorkers.execute {
            runCatching {
                generateAiQueue(
                    candidateInput,
                    store.loadAiPlaybackHistory(context.profileId),
                    aiSelection,
                    pteBands,
                    aiSelectionModel,
                )
            }.onSuccess { queue ->
                if (queue.isEmpty()) {
                    completeCommand(context) { it.copy(status = "No eligible tracks for AI queue") }
                } else {
                    runCatching {
                        // A failed flush throws IllegalStateException inside the inner runCatching
                        // and is reported through asPlayerStateFailure.
                        check(PlayerPlaybackBridge.flushForContextChange()) { "Unable to save outgoing playback" }
                        // queue.first() cannot throw here because the empty case was handled
                        // above.
                        store.materializeQueue(
                            queue.map { it.mediaId },
                            PlaybackQueueKind.AI,
                            true,
                            true,
                            0,
                            sourceBindingId = queue.first().sourceBindingId,
                            profileId = context.profileId,
                            requireProfile = true,
                        )
                    }.onSuccess { snapshot ->
                        completeQueueCommand(
                            context,
                            snapshot,
                            "AI",
                            prepareQueuePresentation(candidateInput.root, candidateInput.tracks, snapshot),
                        )
                    }.onFailure { error ->
                        completeCommand(context) { it.copy(status = error.asPlayerStateFailure()) }
                    }
                }
            }.onFailure { error ->
                completeCommand(context) {
                    // When the error has no message, its class simple name is shown instead.
                    it.copy(status = "AI queue failed: ${error.message ?: error.javaClass.simpleName}")
                }
            }
        }
    }

    private fun prepareAiPlaylistSelector() {
        val store = playerStateStore ?: return
        val context = captureCommand(store)
        val aiSelection = getState().aiSelection
        val pteBands = aiSelection.pteBands.takeIf { getState().aiPteAvailable } ?: emptySet()
        val candidateInput = currentAiSelectionInput(getState())
        // The token is bumped before the mutation check, so a call that returns at the mutation
        // check still makes any earlier in-flight result stale.
        aiRequestToken += 1L
        val requestToken = aiRequestToken
        if (!beginPlaylistMutation()) return
        workers.execute {
            runCatching {
                generateAiQueue(
                    candidateInput,
                    store.loadAiPlaybackHistory(context.profileId),
                    aiSelection,
                    pteBands,
                    aiSelectionModel,
                )
            }.onSuccess { queue ->
                // Results of a superseded request are dropped.
                if (requestToken != aiRequestToken) return@onSuccess
                // An empty result clears the mutation flag and reports the empty result, but only
                // for the current request.
                if (queue.isEmpty()) {
                    completeCommand(context) {
                        // Checked again because the completion lambda runs later than the outer
                        // check, and a newer request may have started in between.
                        if (requestToken != aiRequestToken) {
                            it
                        } else {
                            it.copy(
                                playlistMutationInProgress = false,
                                status = "No eligible tracks for AI queue",
                            )
                        }
                    }
                } else {
                    completeCommand(context) {
                        if (requestToken != aiRequestToken) return@completeCommand it
                        // The draft is stored only for the current request; choosing a playlist
                        // later reads it back through the "ai:generated" source id.
                        pendingAiQueue = queue
                        it.copy(
                            screen = PlayerScreen.PLAYLIST_SELECTOR,
                            selectedIndex = 0,
                            firstVisibleIndex = 0,
                            firstVisibleOffset = 0,
                            mutationSourceItemId = "ai:generated",
                            playlistChoices = musicPlaylistChoices(),
                            playlistMutationInProgress = false,
                            status = "Generated ${queue.size}-track AI playlist draft",
                        )
                    }
                }
            }.onFailure { error ->
                main.post {
                    // A failure is reported only when both the request token and the captured
                    // command are still current; otherwise it is dropped.
                    if (requestToken == aiRequestToken && commandIsCurrent(context)) {
                        playlistActions.playlistMutationFailed(error)
                    }
                }
            }
        }
    }
}
