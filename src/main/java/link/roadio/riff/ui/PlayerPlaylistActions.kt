/*
 * Runs playlist mutations against a PlayerStateStore (appending a source's tracks, creating,
 * renaming and deleting playlists, and removing occurrences and bookmarks), then publishes a
 * freshly projected playlist tree into the UI state. Each public action follows the same order. It
 * validates input read from the current state and fails fast when the store is missing. It then
 * calls beginWrite and stops if that returns false, and captures the active profile. The store
 * call and awaitSaved run inside runCatching on the executor. On success the root is rebuilt for
 * the captured profile and published with a transform that resets playlistMutationInProgress;
 * failures go through playlistMutationFailed with that same profile.
 */
package link.roadio.riff.ui

import java.util.concurrent.Executor

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.PlayerStateStore

/**
 * All state, profile, storage and threading come from Host, so this class holds no state of its
 * own between calls.
 */
class PlayerPlaylistActions(private val host: Host) {
    /**
     * Reads host.state on every access, so actions copy what they need into locals before handing
     * work to the executor.
     */
    private val state: PlayerUiState
        get() = host.state

    /**
     * Read live; it can differ from the profile an action captured, which playlistMutationFailed
     * checks.
     */
    private val activeProfileId: Int
        get() = host.profile

    /**
     * Null while storage is unavailable; every action checks it before starting a write.
     */
    private val playerStateStore: PlayerStateStore?
        get() = host.store

    private val workers: Executor
        get() = host.executor

    /**
     * Called only after validation passes, so rejected input never starts a write; a false result
     * makes the action return without any state change.
     */
    private fun beginPlaylistWrite(): Boolean =
        host.beginWrite()

    private fun sourceMediaIds(sourceId: String): List<MediaId> = host.sourceMediaIds(sourceId)

    private fun projectPlaylistRoot(profile: Int): BrowserItem = host.projectRoot(profile)

    private fun updatePlaylistProjection(
        root: BrowserItem,
        profile: Int,
        transform: (PlayerUiState, BrowserItem) -> PlayerUiState
    ) = host.publish(root, profile, transform)

    private fun updateState(transform: (PlayerUiState) -> PlayerUiState) = host.updateState(transform)

    /** Appends the tracks of the selected source to a playlist. */
    fun addSourceToPlaylist(playlistId: Long) {
        // Remembered up front so the AI queue is cleared only after a successful append.
        val originAi = state.playlistSourceItemId == "ai:generated"
        // An empty result stops the action before any write begins and only sets status.
        val ids = sourceMediaIds(state.playlistSourceItemId.orEmpty())
        if (ids.isEmpty()) {
            updateState { it.copy(status = "No playable tracks to add") }
            return
        }
        val store = playerStateStore ?: run {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // Every success transform and every failure path after this point sets
        // playlistMutationInProgress back to false.
        if (!beginPlaylistWrite()) return
        // Captured on the calling thread so the store call, the projection and the failure check
        // all use the profile that was active when the request was made.
        val profile = activeProfileId
        // The command key is built from the profile, the playlist id and each media id's hex in
        // order; for profile 1, playlist 7 and two tracks the list is "1", "7", hexA, hexB, so
        // identical requests yield identical inputs.
        val commandId = store.commandId(
            "playlist-append-command",
            listOf(profile.toString(), playlistId.toString()) +
                ids.map { it.hex() }
        )
        // Store work runs off the caller's thread, and success is reported only after awaitSaved
        // returns.
        workers.execute {
            runCatching {
                val playlist = store.appendToPlaylist(playlistId, ids, commandId, profile)
                store.awaitSaved()
                playlist
            }.onSuccess { updated ->
                if (originAi) host.clearAiQueue()
                // The root is projected on the worker before publishing; the transform then gets
                // whatever state is current at publish time, not the snapshot read above.
                updatePlaylistProjection(projectPlaylistRoot(profile), profile) { current, readyRoot ->
                    if (current.contentMode == ContentMode.AUDIOBOOK) {
                        // Audiobook mode stays on the row actions screen
                        // instead of opening the playlist.
                        return@updatePlaylistProjection current.copy(
                            screen = PlayerScreen.ROW_ACTIONS,
                            root = readyRoot,
                            playlistSourceItemId = null,
                            playlistMutationInProgress = false,
                            status = "Added ${ids.size} tracks to ${updated.name}"
                        )
                    }
                    // Outside audiobook mode, the updated playlist's id, its rows and a pluralised
                    // message go to openCommittedPlaylist: one id gives "Added 1 track to …" and
                    // three give "Added 3 tracks to …", while the audiobook branch always says
                    // "tracks".
                    val updatedPlaylistId = updated.playlistId
                    val steps = host.playlistSteps(updated.playlistId)
                    openCommittedPlaylist(
                        state = current,
                        projectedRoot = readyRoot,
                        playlistId = updatedPlaylistId,
                        status = "Added ${ids.size} track${if (ids.size == 1) "" else "s"} to ${updated.name}",
                        steps = steps
                    )
                }
            }.onFailure { playlistMutationFailed(it, profile) }
        }
    }

    /**
     * Handles both create and rename from the name prompt, and returns silently when no name
     * request is pending.
     */
    fun confirmPlaylistName() {
        val request = state.playlistNameRequest ?: return
        // The draft is used as typed; nothing here trims or checks it before it reaches the store
        // and the command key.
        val name = state.playlistNameDraft
        // Captured before the worker runs, so the AI queue is cleared only when the request came
        // from it and the write succeeded.
        val fromQueue = state.playlistSourceItemId == "ai:generated"
        // Only create uses the selected source; rename needs no tracks.
        val create = request.operation == PlaylistNameOperation.CREATE
        val ids = if (create) {
            sourceMediaIds(state.playlistSourceItemId.orEmpty())
        } else {
            emptyList()
        }
        // Reported through playlistMutationFailed with no profile, so the message always shows in
        // both playlistMutationError and status.
        if (create && ids.isEmpty()) {
            playlistMutationFailed(IllegalArgumentException("No playable tracks to add"))
            return
        }

        val store = playerStateStore ?: run {
            playlistMutationFailed(IllegalArgumentException("Player state is unavailable"))
            return
        }
        if (!beginPlaylistWrite()) return
        val profile = activeProfileId
        // For a create whose request carries no playlist id, toString contributes "null" to the
        // key; a rename adds no media ids, so its list has exactly four entries.
        val commandId = store.commandId(
            "playlist-name-command",
            listOf(
                profile.toString(),
                request.operation.name,
                request.playlistId.toString(),
                name
            ) + ids.map { it.hex() }
        )
        workers.execute {
            runCatching {
                when (request.operation) {
                    PlaylistNameOperation.CREATE -> {
                        val created = store.createPlaylist(name, ids, commandId, profile)
                        store.awaitSaved()
                        created
                    }

                    PlaylistNameOperation.RENAME -> {
                        // A rename without an id throws IllegalArgumentException here, so its
                        // message is shown verbatim by playlistMutationFailed.
                        val playlistId = requireNotNull(request.playlistId)
                        store.renamePlaylist(playlistId, name, profile)
                        store.awaitSaved()
                        // The renamed playlist is reread after saving; if the list no longer
                        // contains it, requireNotNull throws and the failure path runs.
                        requireNotNull(
                            store.listPlaylists(profile)
                                .firstOrNull { it.playlistId == playlistId }
                        )
                    }
                }
            }.onSuccess { result ->
                if (fromQueue) host.clearAiQueue()
                // Create opens the new playlist, except in audiobook mode. Rename stays on row
                // actions, resets selectorIndex to 0 and clears the name request and draft.
                updatePlaylistProjection(projectPlaylistRoot(profile), profile) { current, readyRoot ->
                    if (request.operation == PlaylistNameOperation.CREATE) {
                        if (current.contentMode == ContentMode.AUDIOBOOK) {
                            // Audiobook mode stays on the row actions screen
                            // instead of opening the playlist.
                            return@updatePlaylistProjection current.copy(
                                screen = PlayerScreen.ROW_ACTIONS,
                                root = readyRoot,
                                playlistSourceItemId = null,
                                playlistNameRequest = null,
                                playlistNameDraft = "",
                                playlistMutationInProgress = false,
                                playlistMutationError = null,
                                status = "Created playlist ${result.name} with ${ids.size} tracks"
                            )
                        }
                        // As in the append path, the created playlist's id and its initial rows
                        // are what the non-audiobook branch passes on.
                        val createdPlaylistId = result.playlistId
                        val steps = host.playlistSteps(result.playlistId)
                        openCommittedPlaylist(
                            state = current,
                            projectedRoot = readyRoot,
                            playlistId = createdPlaylistId,
                            status = "Created playlist ${result.name} with ${ids.size} track${if (ids.size == 1) "" else "s"}",
                            steps = steps
                        )
                    } else {
                        // Rename returns to the row actions screen.
                        current.copy(
                            screen = PlayerScreen.ROW_ACTIONS,
                            root = readyRoot,
                            selectorIndex = 0,
                            playlistSourceItemId = null,
                            playlistNameRequest = null,
                            playlistNameDraft = "",
                            playlistMutationInProgress = false,
                            playlistMutationError = null,
                            status = "Playlist renamed to ${result.name}"
                        )
                    }
                }
            }.onFailure { playlistMutationFailed(it, profile) }
        }
    }

    /**
     * Returns silently when no delete is pending.
     */
    fun confirmPlaylistDelete() {
        val playlist = state.pendingPlaylistDelete ?: return
        val store = playerStateStore ?: run {
            playlistMutationFailed(IllegalArgumentException("Player state is unavailable"))
            return
        }
        if (!beginPlaylistWrite()) return
        val profile = activeProfileId
        workers.execute {
            runCatching {
                // check turns a false result into IllegalStateException, which is not an
                // IllegalArgumentException, so the user sees the generic "Try again" message.
                check(store.deletePlaylist(playlist.playlistId, profile))
                store.awaitSaved()
                playlist
            }.onSuccess {
                // Returns to the hierarchy screen chosen for the current state and clears both the
                // row action target and the pending delete.
                updatePlaylistProjection(projectPlaylistRoot(profile), profile) { current, root ->
                    current.copy(
                        screen = current.hierarchyScreen(),
                        root = root,
                        actionsItemId = null,
                        pendingPlaylistDelete = null,
                        playlistMutationInProgress = false,
                        status = "Deleted playlist ${playlist.name}"
                    )
                }
            }.onFailure { playlistMutationFailed(it, profile) }
        }
    }

    /**
     * A missing store only sets status here, unlike delete and name confirmation, which also set
     * playlistMutationError.
     */
    fun removePlaylistOccurrence(playlistId: Long, occurrenceId: Long) {
        val store = playerStateStore ?: run {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        if (!beginPlaylistWrite()) return
        val profile = activeProfileId
        workers.execute {
            runCatching {
                // The returned playlist is used only for its name in the success message.
                val updated = store.removePlaylistOccurrence(playlistId, occurrenceId, profile)
                store.awaitSaved()
                updated
            }.onSuccess { updated ->
                updatePlaylistProjection(projectPlaylistRoot(profile), profile) { current, root ->
                    val validPath = current.browserPath.takeIf { pathNode(root, it) != null }
                        ?: listOf(HierarchyRoot.PLAYLISTS.categoryId)
                    // If the current browser path no longer resolves in the new root, for example
                    // when the viewed node is gone, the view falls back to the playlists category.
                    restoreHierarchyContainer(
                        state = current.copy(root = root),
                        path = validPath,
                        steps = emptyList()
                    ).copy(
                        actionsItemId = null,
                        playlistMutationInProgress = false,
                        status = "Removed track from ${updated.name}"
                    )
                }
            }.onFailure { playlistMutationFailed(it, profile) }
        }
    }

    /**
     * Shared failure sink for validation errors, called without a profile, and for worker errors,
     * called with the captured profile.
     */
    fun playlistMutationFailed(error: Throwable, profile: Int? = null) {
        updateState {
            // A failure for another profile only ends the pending write.
            if (profile != null && activeProfileId != profile) return@updateState it.copy(playlistMutationInProgress = false)
            // IllegalArgumentException messages are shown as they are, so "No playable tracks to
            // add" becomes the status "Playlist update failed: No playable tracks to add";
            // any other throwable gets the generic text.
            val message = if (error is IllegalArgumentException) {
                error.message ?: "Could not update playlist"
            } else {
                "Could not update playlist. Try again."
            }
            it.copy(
                playlistMutationInProgress = false,
                playlistMutationError = message,
                status = "Playlist update failed: $message"
            )
        }
    }

    /**
     * Follows the same order as occurrence removal: store check, write gate, captured profile,
     * then save before publishing.
     */
    fun removeBookmark(playlistId: Long, markId: Long) {
        val store = playerStateStore ?: run {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        if (!beginPlaylistWrite()) return
        val profile = activeProfileId
        workers.execute {
            runCatching {
                // A false result still counts as success and produces "Bookmark is no longer
                // present" instead of a failure.
                val removed = store.removeBookmark(playlistId, markId, profile)
                store.awaitSaved()
                removed
            }.onSuccess { removed ->
                updatePlaylistProjection(projectPlaylistRoot(profile), profile) { current, root ->
                    val validPath = current.browserPath.takeIf { pathNode(root, it) != null }
                        ?: listOf(HierarchyRoot.PLAYLISTS.categoryId)
                    // Uses the same path fallback as occurrence removal, so the browser stays
                    // inside the playlists category when the viewed node disappears.
                    restoreHierarchyContainer(
                        state = current.copy(root = root),
                        path = validPath,
                        steps = emptyList()
                    ).copy(
                        actionsItemId = null,
                        playlistMutationInProgress = false,
                        status = if (removed) "Bookmark removed" else "Bookmark is no longer present"
                    )
                }
            }.onFailure { playlistMutationFailed(it, profile) }
        }
    }
    /**
     * Host boundary for playlist mutations: owns the current UI state, active
     * profile, persistence bridge, worker executor, and projection publishing.
     */
    interface Host {
        /** Latest UI state snapshot. */
        val state: PlayerUiState

        /** Profile whose playlists are being mutated. */
        val profile: Int

        /** Durable store, or null while it is unavailable. */
        val store: PlayerStateStore?

        /** Executor that runs the store work. */
        val executor: Executor

        /** Starts a playlist write; returns false when it may not start. */
        fun beginWrite(): Boolean

        /** Media IDs of the given source. */
        fun sourceMediaIds(sourceId: String): List<MediaId>

        /** Publishes a new playlist root and applies the transform to the UI state. */
        fun publish(root: BrowserItem, profile: Int, transform: (PlayerUiState, BrowserItem) -> PlayerUiState)

        /** Builds the playlist tree root for the profile. */
        fun projectRoot(profile: Int): BrowserItem

        /** Rows of the given playlist. */
        fun playlistSteps(playlistId: Long): List<AzGroup>

        /** Applies a transform to the UI state. */
        fun updateState(transform: (PlayerUiState) -> PlayerUiState)

        /** Clears the AI-generated queue. */
        fun clearAiQueue()
    }
}
