/*
 * Builds three paged selector screens from a PlayerUiState: media folder grants, the data storage
 * location, and add-to-playlist. Each screen passes its items and its page, index and offset state
 * to BoundedSelector, and draws every row as a RiffControl. Taps become PlayerUiAction values sent
 * through the dispatch function taken from LocalRiffDispatch. The screens keep no state of their
 * own, so the selection, the page and the in-progress flags all come from the state passed in.
 * Each screen always offers a cancel or back action, and adds page arrows only when the selector
 * reports that paging is enabled.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shown in the 192 dp footer of the data storage screen. The pieces are joined into one string at
 * compile time.
 */
const val DATA_STORAGE_WARNING =
    "Internal is safest while Riff is running, but it uses non-replaceable internal flash that may be low quality on inexpensive head units. " +
        "SD cards are replaceable and less likely to be removed accidentally, but vibration or poor contact can disconnect them. " +
        "USB storage is easy to unplug or move. You are responsible for choosing and keeping removable storage connected. " +
        "Loss can destroy Riff data. At startup Riff waits for missing storage; resetting to fresh Internal data requires confirmation."

/**
 * A row whose id is "saf:add" opens the document tree picker. Any other row asks to remove the
 * grant with that id. Pending changes are kept by the OK commit action or dropped by cancel, and
 * the whole screen is disabled while a commit runs.
 */
@Composable
fun SafGrantScreen(state: PlayerUiState) {
    val dispatch = LocalRiffDispatch.current
    val items = safGrantSelectorItems(state.safGrants)
    BoundedSelector(
        tag = "screen:SAF_GRANTS",
        title = "Media folders",
        items = items,
        itemKey = { it.id },
        itemContentType = { "saf-grant" },
        page = state.page,
        selectorIndex = state.selectorIndex,
        selectorOffset = state.selectorOffset,
        selectorKey = "saf-grants",
        emptyMessage = "Add a media folder",
        rowHeightWide = uiDimension("ratingTarget"),
        rowHeightNarrow = uiDimension("touchTargetMin"),
        interactionEnabled = !state.safGrantCommitInProgress,
        leading = { canUp, canDown, rowsPerPage, wide ->
            buildList {
                add(TopActionSpec("cancel", "Cancel media folder changes", action = PlayerUiAction.CancelSafGrantSelector))
                // Cancel is always the first action. The previous arrow takes canUp and the next
                // arrow takes canDown as their enabled flags, and both carry rowsPerPage as the
                // page size so the handler knows how far to move.
                if (wide) {
                    add(TopActionSpec("arrowhead_up", "Previous page", canUp, PlayerUiAction.PreviousPage(rowsPerPage)))
                    add(TopActionSpec("arrowhead_down", "Next page", canDown, PlayerUiAction.NextPage(rowsPerPage)))
                }
            }
        },
        trailing = settingsOkAction(
            pendingDescription = "Save media folder changes",
            enabled = !state.safGrantCommitInProgress,
            action = PlayerUiAction.SaveSafGrantSelector,
        ),
    ) { item, pageIndex, totalPages, _ ->
        RiffControl(
            description = "${item.label}; page ${pageIndex + 1} of $totalPages",
            modifier = Modifier.fillMaxSize(),
            enabled = !state.safGrantCommitInProgress,
            onClick = {
                dispatch(if (item.id == "saf:add") PlayerUiAction.OpenSafDocumentTree else PlayerUiAction.RequestSafGrantRemoval(item.id))
            },
        ) {
            RiffText(item.label, uiTextSize("textTitleList"), LocalRiffPalette.current.text, Modifier.fillMaxSize(), true, maxLines = 1)
        }
    }
}

/**
 * Tapping a row only sets a draft through SelectDataStorage. Data moves only when OK dispatches
 * ConfirmDataStorageSelection. OK is enabled only when a draft exists and no migration is running.
 */
@Composable
fun DataStorageScreen(state: PlayerUiState) {
    val dispatch = LocalRiffDispatch.current
    BoundedSelector(
        tag = "screen:DATA_STORAGE",
        title = "Save data on",
        items = state.dataStorageLocations,
        footerHeight = 192.dp,
        footer = {
            RiffNotice(text = DATA_STORAGE_WARNING)
        },
        itemKey = { it.id },
        itemContentType = { "data-storage" },
        page = state.page,
        selectorIndex = state.selectorIndex,
        selectorOffset = state.selectorOffset,
        selectorKey = "data-storage",
        emptyMessage = "No storage locations available",
        rowHeightWide = uiDimension("ratingTarget"),
        rowHeightNarrow = uiDimension("touchTargetMin"),
        interactionEnabled = !state.storageMigrationInProgress,
        leading = { canUp, canDown, rowsPerPage, wide ->
            buildList {
                add(TopActionSpec("cancel", "Cancel data storage selection", action = PlayerUiAction.CancelDataStorageSelector))
                if (wide) {
                    add(TopActionSpec("arrowhead_up", "Previous page", canUp, PlayerUiAction.PreviousPage(rowsPerPage)))
                    add(TopActionSpec("arrowhead_down", "Next page", canDown, PlayerUiAction.NextPage(rowsPerPage)))
                }
            }
        },
        trailing = TopActionSpec(
            icon = "ok",
            label = "Move application data to selected storage",
            enabled = state.dataStorageDraftId != null && !state.storageMigrationInProgress,
            action = PlayerUiAction.ConfirmDataStorageSelection,
        ),
    ) { item, pageIndex, totalPages, _ ->
        val draft = item.id == state.dataStorageDraftId
        // A row counts as selected when its id equals the draft id. For example, the draft row
        // labelled "SD card" on the first of two pages reads "SD card; selected; page 1 of 2".
        // pageIndex is zero-based, hence the +1.
        RiffControl(
            description = "${item.label}; ${if (draft) "selected" else "not selected"}; page ${pageIndex + 1} of $totalPages",
            modifier = Modifier.fillMaxSize(),
            enabled = !state.storageMigrationInProgress,
            selected = draft,
            onClick = { dispatch(PlayerUiAction.SelectDataStorage(item.id)) },
        ) {
            RiffText(item.label, uiTextSize("textTitleList"), LocalRiffPalette.current.text, Modifier.fillMaxSize(), true, maxLines = 1)
        }
    }
}

/**
 * There is no commit action, so each tap takes effect at once. Rows are enabled only when playlist
 * mutations are allowed and none is in progress.
 */
@Composable
fun PlaylistSelectorScreen(state: PlayerUiState) {
    val dispatch = LocalRiffDispatch.current
    // When there are no choices, one row with a null id labelled "New Playlist" is shown, so the
    // selector always has at least one row to tap.
    val items = state.playlistSelectorChoices.ifEmpty {
        listOf(PlaylistSelectorUiItem(null, "New Playlist"))
    }
    // Item keys are "playlist:<id>" for existing playlists and "playlist:new" for the null-id row,
    // which keeps keys distinct as long as playlist ids are unique.
    BoundedSelector(
        tag = "screen:PLAYLIST_SELECTOR",
        title = "Add to playlist",
        items = items,
        itemKey = { it.playlistId?.let { id -> "playlist:$id" } ?: "playlist:new" },
        itemContentType = { "playlist" },
        page = state.page,
        selectorIndex = state.selectorIndex,
        selectorOffset = state.selectorOffset,
        selectorKey = "playlist-selector",
        emptyMessage = "New Playlist",
        rowHeightWide = uiDimension("ratingTarget"),
        rowHeightNarrow = uiDimension("touchTargetMin"),
        leading = { canUp, canDown, rowsPerPage, wide ->
            buildList {
                // A back arrow to the actions screen takes the place of cancel, since this screen
                // has no pending changes to throw away.
                add(TopActionSpec("arrow_up", "Back to actions", action = PlayerUiAction.ClosePlaylistSelector))
                if (wide) {
                    add(TopActionSpec("arrowhead_up", "Previous page", canUp, PlayerUiAction.PreviousPage(rowsPerPage)))
                    add(TopActionSpec("arrowhead_down", "Next page", canDown, PlayerUiAction.NextPage(rowsPerPage)))
                }
            }
        },
    ) { item, pageIndex, totalPages, _ ->
        RiffControl(
            description = "${item.label}; page ${pageIndex + 1} of $totalPages",
            modifier = Modifier.fillMaxSize(),
            enabled = state.playlistMutationsAllowed && !state.playlistMutationInProgress,
            onClick = {
                dispatch(
                    item.playlistId?.let(PlayerUiAction::AddToPlaylist)
                        ?: PlayerUiAction.RequestNewPlaylist,
                )
            },
        ) {
            // The icon and label sit side by side, left-aligned and vertically centred within the
            // full row.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null-id row gets the "plus" icon and existing playlists get the "playlist"
                // icon, sized to the minimum touch target so the icon fills a square at the row
                // start.
                RiffIcon(
                    drawableName = iconDrawableName(if (item.playlistId == null) "plus" else "playlist"),
                    tint = Color(LocalRiffPalette.current.text),
                    modifier = Modifier.size(uiDimension("touchTargetMin")),
                )
                // weight(1f) gives the label all the width the icon leaves. The label is limited
                // to one line, so long playlist names do not grow the row.
                RiffText(
                    value = item.label,
                    sizeSp = uiTextSize("textTitleList"),
                    color = LocalRiffPalette.current.text,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    true,
                    maxLines = 1,
                )
            }
        }
    }
}
