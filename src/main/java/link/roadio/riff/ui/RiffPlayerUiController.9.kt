/*
 * Turns library reloads, settings snapshots and stored playlists into new PlayerUiState copies,
 * and passes database rebuild requests to the library client. AI selection saves are queued per
 * store, profile and command epoch. One background worker writes them and keeps draining the queue
 * until it is empty, so callers never wait on the store. When a library is activated after a
 * reload, the browser path is trimmed to the deepest container that still exists and the selector
 * is re-anchored there. Settings and playlist projection read the active and draft profile ids
 * held here.
 */
package link.roadio.riff.ui

import android.content.Context
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild
import link.roadio.riff.player.core.settings.PlayerSettingsSnapshot
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.StoredAiSelection

/**
 * Only pendingAiSelections and aiSelectionPersistenceScheduled are shared with the worker thread,
 * and both are touched only under aiSelectionPersistenceGate.
 */
internal class RiffPlayerUiController(
    private val context: Context,
) : PlayerUiController, AutoCloseable {

    private var libraryClient = PlayerCuetreeClient(context)
    private var playerStateStore: PlayerStateStore? = null
    /**
     * A single thread means queued saves are written one at a time, in drain order.
     */
    private val profileWorkers: ExecutorService = Executors.newSingleThreadExecutor()
    private val aiSelectionPersistenceGate = Any()
    /**
     * True while a drain task is queued or running. It is set and cleared only under the gate, so
     * at most one drain is in flight.
     */
    private var aiSelectionPersistenceScheduled = false
    /**
     * A newer selection for the same key replaces the pending one, so only the latest is written.
     * LinkedHashMap keeps the first insertion position, so older keys drain first.
     */
    private val pendingAiSelections = LinkedHashMap<ProfileCommandContext<PlayerStateStore>, StoredAiSelection>()
    private var activeProfileId = 0
    /**
     * Part of the persistence key, so the same profile under different epochs queues separate
     * saves.
     */
    private var commandEpoch = 0L
    /**
     * When null, the settings draft is shown for activeProfileId.
     */
    private var draftProfileId: Int? = null

    @Volatile
    private var settingsRecoveryAuthorized = false

    /**
     * Supplies the checkpoint binding and position used to rebuild the now-playing card after a
     * reload.
     */
    private var activeQueue: PlaybackQueueSnapshot? = null

    @Volatile
    private lateinit var libraryProjection: PlayerLibraryProjection

    private var retainedTracks: List<BrowserItem> = emptyList()

    private lateinit var libraryRoot: BrowserItem

    /**
     * Does nothing when no store is set. Otherwise it queues the selection and submits a drain
     * only if none is already scheduled.
     */
    private fun scheduleAiSelectionPersistence(profileId: Int, selection: AiSelectionUiState) {
        val store = playerStateStore ?: return
        val key = ProfileCommandContext(store, profileId, commandEpoch)
        val shouldDrain = synchronized(aiSelectionPersistenceGate) {
            pendingAiSelections[key] = selection.toStored()
            if (aiSelectionPersistenceScheduled) {
                false
            } else {
                aiSelectionPersistenceScheduled = true
                true
            }
        }
        if (!shouldDrain) {
            return
        }
        // If execute throws, the flag is reset so a later call can submit again. The queued entry
        // stays in the map for that later drain.
        runCatching {
            profileWorkers.execute(::drainAiSelectionPersistence)
        }.onFailure {
            synchronized(aiSelectionPersistenceGate) {
                aiSelectionPersistenceScheduled = false
            }
        }
    }

    /**
     * Takes one entry at a time under the gate and writes it outside the gate, so callers
     * scheduling new selections never wait on the store.
     */
    private fun drainAiSelectionPersistence() {
        while (true) {
            val next = synchronized(aiSelectionPersistenceGate) {
                val entry = pendingAiSelections.entries.firstOrNull()
                if (entry == null) {
                    // The flag is cleared under the same lock as the empty check. A selection
                    // added right after this sees the flag false and submits a fresh drain, so no
                    // entry is stranded.
                    aiSelectionPersistenceScheduled = false
                    null
                } else {
                    pendingAiSelections.remove(entry.key)
                    entry.key to entry.value
                }
            } ?: return
            runCatching {
                next.first.store.saveAiSelection(next.first.profileId, next.second)
            }.onFailure { error ->
                Log.w("RiffAiSelection", "profile_selection_save_failed type=${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Returns null when nothing was requested; otherwise it returns a status message for either
     * outcome.
     */
    private fun submitRebuild(rebuild: Set<PlayerDatabaseRebuild>): String? {
        if (rebuild.isEmpty()) {
            return null
        }
        // The client takes the requested rebuilds as a bitmask.
        val libraryContent = rebuild
            .fold(0) { accumulated, request ->
                accumulated or if (request == PlayerDatabaseRebuild.AU) 1 else 2
            }
        return if (libraryClient.requestDatabaseRebuild(libraryContent)) {
            buildString {
                // Names are sorted so the message does not depend on set iteration order.
                append(rebuild.sortedBy { it.name }.joinToString("+") { it.name })
                append(" database rebuild requested")
            }
        } else {
            "Database rebuild request failed"
        }
    }

    private fun activateLibrary(
        old: PlayerUiState,
        model: PlayerLibraryModel,
        projectedRoot: BrowserItem,
        orders: AzReloadOrders,
        preparedNavigation: PlayerNavigationState,
    ): PlayerUiState {
        // A model older than the one already shown is ignored and the state is returned unchanged.
        if (old.libraryGeneration != null && model.generation < old.libraryGeneration) {
            return old
        }
        var anchorPath = old.browserPath
        // For example, the path [a, b, c] becomes [a, b] when c no longer exists in the new root.
        while (anchorPath.isNotEmpty() && pathNode(projectedRoot, anchorPath) == null) {
            anchorPath = anchorPath.dropLast(1)
        }
        val oldNode = pathNode(old.root, anchorPath)
        val newNode = pathNode(projectedRoot, anchorPath)
        val exactPath = anchorPath == old.browserPath
        // The old A–Z steps are kept only when the full path survived; otherwise the prepared
        // steps for the surviving container are used.
        val preparedAzSteps = if (exactPath) {
            old.azSteps
        } else {
            preparedNavigation.containers[anchorPath]?.azSteps ?: emptyList()
        }
        val oldOrder = orders.order(oldNode?.children ?: emptyList(), preparedAzSteps)
        val newOrder = orders.order(newNode?.children ?: emptyList(), preparedAzSteps)
        // With an empty old order, lastIndex is -1 and is coerced to 0, so the range is 0..0 and
        // the index becomes 0.
        val selectedIndex = old.selectorIndex.coerceIn(0, oldOrder.lastIndex.coerceAtLeast(0))
        // On an exact path the anchor is the item under the selector. On a trimmed path it is the
        // old path element just below the anchor, which is the container the user was inside.
        val anchorKey = if (anchorPath == old.browserPath) {
            oldOrder.getOrNull(selectedIndex)
        } else {
            old.browserPath.getOrNull(anchorPath.size)
        }
        val anchorIndex = reloadAnchorIndex(oldOrder, newOrder, anchorKey)
        val anchoredContainer = anchorPath.isNotEmpty() && newNode != null
        val screen = libraryReloadDestination(
            if (exactPath || old.screen != PlayerScreen.AZ_SEARCH) old.screen else PlayerScreen.HIERARCHY,
            anchoredContainer,
            old.playlistSourceItemId == "ai:generated",
        )
        val selectedPath = if (anchoredContainer) anchorPath else emptyList()
        val hierarchyRoot = if (anchoredContainer) old.hierarchyRoot else null
        // The page size is coerced to at least 1 so the division never fails. For example,
        // anchorIndex 23 with pageSize 10 gives page 2, and the selector index is 23.
        val selectorPage = if (anchoredContainer) anchorIndex / old.pageSize.coerceAtLeast(1) else 0
        val selectedSlot = if (anchoredContainer) anchorIndex else 0
        // The scroll offset survives only in the same container, and only while the anchor item is
        // still listed.
        val selectorOffset = if (exactPath && newOrder.contains(anchorKey)) old.selectorOffset else 0
        val restoredPlaylist = if (anchoredContainer) newOrder.getOrNull(anchorIndex) else null
        val replacement = old.copy(
            screen = screen,
            root = projectedRoot,
            browserPath = selectedPath,
            hierarchyRoot = hierarchyRoot,
            selectedPlaylistItemId = restoredPlaylist,
            selectorPage = selectorPage,
            selectorOffset = selectorOffset,
            selectorIndex = selectedSlot,
            azSteps = if (anchoredContainer) preparedAzSteps else emptyList(),
            azDraftSteps = if (anchoredContainer && exactPath) old.azDraftSteps else null,
            azDraftActive = false,
            selectorEchoLoading = false,
            libraryGeneration = model.generation,
            libraryTrackCount = model.tracks.size,
            libraryContentMode = model.projection.contentMode.toUi(),
            audiobookOverrides = model.projection.audiobookOverrides.mapValues { it.value.toUi() },
            statusMessage = "Cuetree ${model.generation.toULong()} · ${model.tracks.size} playable tracks",
        )
        // Diagnostics are computed from the replacement's now-playing item and queue against the
        // new model's maps.
        val withDiagnostics = replacement.copy(
            playbackDiagnostics = playbackDiagnosticsFor(
                replacement.nowPlaying.mediaId,
                replacement.queueMediaIds,
                model.aiFeaturesByMediaId,
                model.pteByMediaId,
                model.replayGainByMediaId,
                model.topInferredGenreByMediaId,
            ),
        )
        // The checkpoint's chosen binding overrides the track's own binding, so artwork and
        // chapters follow the source actually playing.
        val checkpointChoice = activeQueue?.checkpoint?.chosenBindingId
        val activeItem = withDiagnostics.nowPlaying.mediaId?.let(model.tracksByMediaId::get)
            ?.let { item ->
                item.copy(
                    sourceBindingId = checkpointChoice ?: item.sourceBindingId,
                )
            }
        // When nothing is playing, or the media id is missing from the new model, the now-playing
        // card is left as it was.
        if (activeItem == null) {
            return withDiagnostics
        }
        val activeArtwork = artworkForProjection(
            withDiagnostics.nowPlaying.mediaId,
            withDiagnostics.nowPlaying.artwork,
            activeItem.mediaId,
            activeItem.sourceBindingId,
        )
        // Chapters are keyed by source binding; a binding with no chapters gives an empty list.
        val activeChapters = model.lookup(requireNotNull(activeItem.mediaId))
            .chapters[activeItem.sourceBindingId]
            ?: emptyList()
        // Without a checkpoint the position is 0, so the chapter label is taken at the start.
        val playbackPosition = activeQueue?.checkpoint?.positionMs ?: 0L
        return withDiagnostics.copy(
            nowPlaying = withDiagnostics.nowPlaying.copy(
                title = activeItem.label,
                subtitle = activeItem.artist,
                album = activeItem.album,
                chapterTitle = activeChapters.currentChapterLabel(playbackPosition, null),
                artwork = activeArtwork,
                canReactToAi = activeItem.aiReactionEligible,
            ),
        )
    }

    private fun applySettings(
        old: PlayerUiState,
        snapshot: PlayerSettingsSnapshot,
        previousScreen: PlayerScreen,
    ): PlayerUiState {
        // Recovery authorization is revoked once no draft is open and the user did not come from a
        // draft screen.
        if (snapshot.draft == null && previousScreen !in SETTINGS_DRAFT_SCREENS) {
            settingsRecoveryAuthorized = false
        }
        val access = settingsAccessPolicy().access
        val visibleEntry = settingsAccessPolicy().entry
        val playlistMutations = settingsAccessPolicy().playlistMutationsAllowed
        val committedUi = snapshot.committed.toUiState(activeProfileId)
        // The draft is shown for draftProfileId when one is set.
        val draftUi = snapshot.draft?.toUiState(draftProfileId ?: activeProfileId)
        // pendingRebuild is copied into a linked set, keeping the snapshot's order. It is attached
        // only when a more-draft exists.
        val moreUi = snapshot.moreDraft?.toUiState(activeProfileId)?.copy(
            pendingRebuild = snapshot.pendingRebuild.mapTo(linkedSetOf()) { it.toUi() },
        )
        return old.copy(
            screen = previousScreen,
            settings = committedUi,
            settingsDraft = draftUi,
            settingsMoreDraft = moreUi,
            settingsAccess = access,
            settingsEntry = visibleEntry,
            playlistMutationsEnabled = playlistMutations,
        )
    }

    /**
     * libraryRoot and libraryProjection are lateinit, so calling this before both are assigned
     * throws.
     */
    private fun projectPlaylistRoot(profile: Int = activeProfileId): BrowserItem {
        val root = libraryRoot
        // A failed playlist read falls back to an empty playlist list.
        val playlists = runCatching {
            // Without a store the playlist list is empty.
            playerStateStore?.listPlaylists(profile) ?: emptyList()
        }.getOrDefault(emptyList())
        return projectPlaylists(
            root,
            playlists,
            retainedTracks,
            libraryRoot.ignoreLeadingArticles,
            libraryProjection.contentMode.toUi(),
        )
    }

    private companion object {
        // Screens on which an open settings draft keeps recovery authorized.
        lateinit var SETTINGS_DRAFT_SCREENS: Set<PlayerScreen>
    }
}
