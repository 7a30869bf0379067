/*
 * Holds the player's whole screen state as one immutable value and derives from it what the
 * library browser shows. browserPath is resolved against the root tree, and the A–Z filter
 * combines the applied steps, an optional draft and a cached snapshot to choose the visible rows.
 * A snapshot is used only while its query still fits the current node's children. After navigation
 * or a step change, the derived methods fall back to unfiltered or empty lists until a matching
 * snapshot is stored.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.core.selection.AiHeatmap
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.core.settings.SettingsEntry
import link.roadio.riff.player.library.SafListingNotice

/**
 * A null azDraftSteps means no draft is open, while an empty draft clears the filter on the A–Z
 * screen and shows every child.
 */
data class PlayerUiState(
    val screen: PlayerScreen,
    val root: BrowserItem,
    val browserPath: List<String> = emptyList(),
    val hierarchyRoot: HierarchyRoot? = null,
    val page: Int = 0,
    val pageSize: Int = 1,
    val selectorIndex: Int = 0,
    val selectorOffset: Int = 0,
    val focusedItemId: String? = null,
    val azSteps: List<AzGroup> = emptyList(),
    val azBreadcrumbs: List<AzBreadcrumbScope> = emptyList(),
    val azDraftSteps: List<AzGroup>? = null,
    val azAutoEntryPending: Boolean = false,
    val azVisibleCapacity: Int = 1,
    val azSnapshot: AzSearchSnapshot? = null,
    val azAutoApplyPending: Boolean = false,
    val azApplyRevision: Long = 0L,
    val nowPlaying: NowPlayingUiState,
    val playbackDiagnostics: PlaybackDiagnosticsUiState = PlaybackDiagnosticsUiState(),
    val reactions: Map<String, ReactionState> = emptyMap(),
    val contentMode: ContentMode = ContentMode.MUSIC,
    val audiobookOverrides: Map<String, AudiobookChoice> = emptyMap(),
    val audiobookSpeed: AudiobookSpeed = AudiobookSpeed.NORMAL,
    val audiobookChoiceDraft: AudiobookChoice? = null,
    val audiobookCommitInProgress: Boolean = false,
    val aiSelection: AiSelectionUiState = AiSelectionUiState(),
    val aiDataAvailable: Boolean = false,
    val aiPteAvailable: Boolean = false,
    val aiHeatmap: AiHeatmap? = null,
    val settings: PlayerSettingsUiState = PlayerSettingsUiState(),
    val settingsDraft: PlayerSettingsUiState? = null,
    val moreSettingsDraft: PlayerSettingsUiState? = null,
    val actionsItemId: String? = null,
    val playlistSourceItemId: String? = null,
    val playlistSelectorChoices: List<PlaylistSelectorUiItem> = emptyList(),
    val playlistNameRequest: PlaylistNameUiRequest? = null,
    val playlistNameDraft: String = "",
    val pendingPlaylistDelete: PlaylistDeleteUiRequest? = null,
    val playlistMutationInProgress: Boolean = false,
    val playlistMutationError: String? = null,
    val settingsSaveInProgress: Boolean = false,
    val playlistMutationsAllowed: Boolean = true,
    val settingsAccess: SettingsAccess = SettingsAccess.ALLOWED,
    val settingsEntry: SettingsEntry = SettingsEntry.LONG_PRESS,
    val bookmarkMarkAllowed: Boolean = false,
    val status: String = "Loading library…",
    val indexerStatus: String = "",
    val safListingBugWarning: SafListingNotice? = null,
    val libraryLoading: Boolean = false,
    val libraryPlayableTrackCount: Int? = null,
    val libraryGeneration: Long? = null,
    val selectedStorageAvailable: Boolean = true,
    val storageMigrationInProgress: Boolean = false,
    val dataStorageLocations: List<DataStorageUiItem> = emptyList(),
    val activeDataStorageId: String = "internal",
    val activeDataStorageLabel: String = "Internal storage",
    val dataStorageDraftId: String? = null,
    val safGrants: List<SafGrantUiItem> = emptyList(),
    val pendingSafGrantRemoval: SafGrantUiItem? = null,
    val safGrantCommitInProgress: Boolean = false,
    val queueMediaIds: List<MediaId> = emptyList(),
    val queueIndex: Int = -1,
) {
    fun currentNode(): BrowserItem {
        var node = root
        // Path segments that no longer match a child are skipped.
        browserPath.forEach { id -> node = node.children.rowById(id) ?: return@forEach }
        return node
    }

    fun azQuery(): AzSearchQuery =
        AzSearchQuery(
            source = currentNode().children,
            applied = azSteps,
            draft = azDraftSteps,
        )

    // Unlike azDisplaySnapshot, this requires the whole query, draft included, to match through
    // sameAs, so any navigation or step edit makes the cached snapshot unusable here.
    fun currentAzSnapshot(): AzSearchSnapshot? {
        val snapshot = azSnapshot ?: return null
        return snapshot.takeIf { it.query.sameAs(azQuery()) }
    }

    // True when the current children are loaded, either because they are not BrowserRows or
    // because their rows report ready, and any applied filter already has a matching snapshot to
    // display.
    fun azAppliedReady(): Boolean =
        currentNode().children.let { it !is BrowserRows || it.ready } &&
            (azSteps.isEmpty() || azDisplaySnapshot() != null)

    // The source is compared by identity, so a rebuilt children list with equal content still
    // invalidates the snapshot. While a draft is open on the A–Z screen, the applied steps may
    // differ, which keeps an earlier result showing as the draft changes.
    fun azDisplaySnapshot(): AzSearchSnapshot? {
        val snapshot = azSnapshot ?: return null
        return snapshot.takeIf { candidate ->
            candidate.query.source === currentNode().children &&
                (candidate.query.applied == azSteps || (screen == PlayerScreen.AZ_SEARCH && azDraftSteps != null))
        }
    }

    // Steps come from the snapshot rather than the live draft, so the steps shown match the rows
    // actually displayed. With no usable snapshot, the applied steps are shown.
    fun azDisplayedSteps(): List<AzGroup> {
        if (screen != PlayerScreen.AZ_SEARCH || azDraftSteps == null) return azSteps
        if (azDraftSteps.isEmpty()) return emptyList()
        return azDisplaySnapshot()?.query?.let { query -> query.draft ?: query.applied } ?: azSteps
    }

    fun visibleChildren(): List<BrowserItem> {
        val node = currentNode()
        val rows = node.children as? BrowserRows
        // Unready rows always yield an empty list, whatever filter is set.
        if (rows != null && !rows.ready) return emptyList()
        // A non-empty draft with no usable snapshot falls through to the applied-filter logic
        // below.
        if (screen == PlayerScreen.AZ_SEARCH && azDraftSteps != null) {
            if (azDraftSteps.isEmpty()) return node.children
            azDisplaySnapshot()?.let { return it.draftItems }
        }
        if (azSteps.isEmpty()) return node.children
        // An applied filter without a matching snapshot yields an empty list rather than the
        // unfiltered children.
        return azDisplaySnapshot()?.visibleItems ?: emptyList()
    }
    // For example, a two-segment path under ARTISTS or GENRES reports ALBUMS. A one-segment path
    // keeps ARTISTS or GENRES, and other roots are returned unchanged.
    fun visibleHierarchyRoot(): HierarchyRoot? =
        if (browserPath.size > 1 && (hierarchyRoot == HierarchyRoot.ARTISTS || hierarchyRoot == HierarchyRoot.GENRES)) {
            HierarchyRoot.ALBUMS
        } else {
            hierarchyRoot
        }
    // Null when no hierarchy root is set. Otherwise the label also depends on contentMode, so the
    // same root can read differently per mode.
    fun visibleHierarchyLabel(): String? =
        visibleHierarchyRoot()?.labelFor(contentMode)
}
