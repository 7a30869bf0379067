/*
 * Builds the per-row actions screen for the browser item whose id is held in the player state, and
 * sends every tap as a PlayerUiAction through the dispatcher taken from the composition locals. It
 * looks the item up in the browser tree and lists one full-width control for each action kind that
 * rowActionKinds returns. Each control's label, icon, enabled flag and dispatched action come from
 * that kind. For album, artist, genre, folder and track items it also adds a music/book pair of
 * toggle buttons that set an audiobook override keyed by the item's reactionKey.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun RowActionsScreen(state: PlayerUiState) {
    val itemId = state.actionsItemId
    // When no actions item is set, or the id is not found in the tree, item stays null: the title
    // falls back to "Actions" and no action rows or audiobook toggles are drawn.
    val item = if (itemId == null) null else link.roadio.riff.ui.findBrowserItem(state.root, itemId)
    val palette = link.roadio.riff.ui.LocalRiffPalette.current
    val dispatch = link.roadio.riff.ui.LocalRiffDispatch.current
    val wide = link.roadio.riff.ui.LocalRiffConfig.current.wide
    link.roadio.riff.ui.SafeContent(
        background = Color(palette.selectBackground),
        tag = "screen:ROW_ACTIONS",
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The single top action always dispatches CloseRowActions, and its label falls back to
            // "hierarchy" when no visible hierarchy label exists.
            link.roadio.riff.ui.RiffTopBar(listOf(TopActionSpec("arrow_up", "Back to " + (state.visibleHierarchyLabel() ?: "hierarchy"), action = PlayerUiAction.CloseRowActions)), item?.label ?: "Actions", wide = wide)
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A gap goes before every row except the first, so N rows get N-1 spacers.
                if (item != null) rowActionKinds(item).forEachIndexed { index, kind ->
                    if (index > 0) Spacer(Modifier.height(ROW_GAP_DP.dp))
                    val label = when (kind) { RowActionKind.PLAY -> "Play"; RowActionKind.ADD_TO_PLAYLIST -> "Add to playlist…"; RowActionKind.RENAME -> "Rename"; RowActionKind.DELETE -> "Delete"; RowActionKind.REMOVE_FROM_PLAYLIST -> "Remove from playlist"; RowActionKind.REMOVE_BOOKMARK -> "Remove bookmark" }
                    val icon = when (kind) { RowActionKind.PLAY -> "play"; RowActionKind.ADD_TO_PLAYLIST -> "plus"; RowActionKind.REMOVE_FROM_PLAYLIST, RowActionKind.REMOVE_BOOKMARK -> "minus"; else -> null }
                    // An audiobook commit in progress disables every row. Play needs only a
                    // playable item. Add to playlist also needs playlist mutations to be allowed
                    // and none to be running. Every other kind needs that mutation condition but
                    // not a playable item.
                    val enabled = when (kind) { RowActionKind.PLAY -> item.playable && !state.audiobookCommitInProgress; RowActionKind.ADD_TO_PLAYLIST -> item.playable && state.playlistMutationsAllowed && !state.playlistMutationInProgress && !state.audiobookCommitInProgress; else -> state.playlistMutationsAllowed && !state.playlistMutationInProgress && !state.audiobookCommitInProgress }
                    // Playlist actions dispatch only when the ids they need are present. A Remove
                    // row with a null playlistId or a null occurrence or mark id does nothing when
                    // tapped, even though it is shown as enabled.
                    link.roadio.riff.ui.RiffControl(label, Modifier.fillMaxWidth().height(link.roadio.riff.ui.uiDimension("ratingTarget")), enabled, onClick = { when (kind) { RowActionKind.PLAY -> dispatch(PlayerUiAction.Play(item.id)); RowActionKind.ADD_TO_PLAYLIST -> dispatch(PlayerUiAction.OpenPlaylistSelector(item.id)); RowActionKind.RENAME -> item.playlistId?.let { dispatch(PlayerUiAction.RequestPlaylistRename(it)) }; RowActionKind.DELETE -> item.playlistId?.let { dispatch(PlayerUiAction.RequestPlaylistDelete(it)) }; RowActionKind.REMOVE_FROM_PLAYLIST -> { val playlistId = item.playlistId; val occurrenceId = item.playlistOccurrenceId; if (playlistId != null && occurrenceId != null) dispatch(PlayerUiAction.RemovePlaylistOccurrence(playlistId, occurrenceId)) }; RowActionKind.REMOVE_BOOKMARK -> { val playlistId = item.playlistId; val markId = item.bookmarkMarkId; if (playlistId != null && markId != null) dispatch(PlayerUiAction.RemoveBookmark(playlistId, markId)) } } }) {
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            if (icon != null) link.roadio.riff.ui.RiffIcon(iconDrawableName(icon), Color(palette.text), Modifier.size(link.roadio.riff.ui.uiDimension("ratingTarget")))
                            else Spacer(Modifier.width(link.roadio.riff.ui.uiDimension("targetSpacingMin")))
                            link.roadio.riff.ui.RiffText(label, link.roadio.riff.ui.uiTextSize("textTitleList"), palette.text, Modifier.weight(1f).fillMaxHeight(), true)
                        }
                    }
                }
                // Other kinds, such as playlists, get no audiobook toggles.
                val tune = item?.takeIf { it.kind in setOf(BrowserKind.ALBUM, BrowserKind.ARTIST, BrowserKind.GENRE, BrowserKind.FOLDER, BrowserKind.TRACK) }
                if (tune != null) {
                    Spacer(Modifier.height(ROW_GAP_DP.dp))
                    // Artist and genre items still show the toggles, but the toggles are always
                    // disabled for them.
                    val writable = tune.kind in setOf(BrowserKind.ALBUM, BrowserKind.FOLDER, BrowserKind.TRACK)
                    // An unsaved draft wins over the stored override, which wins over AUTO. For
                    // example, a stored BOOK with no draft selects the book button, while a MUSIC
                    // draft selects the music button.
                    val effectiveChoice = state.audiobookChoiceDraft ?: state.audiobookOverrides[tune.reactionKey] ?: AudiobookChoice.AUTO
                    Row(Modifier.fillMaxWidth().height(link.roadio.riff.ui.uiDimension("playbackButtonHeight")), horizontalArrangement = Arrangement.spacedBy(ROW_GAP_DP.dp), verticalAlignment = Alignment.CenterVertically) {
                        listOf(AudiobookChoice.MUSIC, AudiobookChoice.BOOK).forEach { choice ->
                            val icon = if (choice == AudiobookChoice.MUSIC) "ic_genre" else "ic_audiobook"
                            // Tapping the selected choice sends AUTO to clear it, and tapping the
                            // other choice sends that choice. With MUSIC in effect, tapping music
                            // sends AUTO and tapping book sends BOOK.
                            link.roadio.riff.ui.RiffIconButton(icon, "Audiobook ${choice.name.lowercase()}", Modifier.weight(1f).fillMaxHeight().testTag("audiobook-choice:${choice.name}"), selected = choice == effectiveChoice, enabled = writable && !state.audiobookCommitInProgress, wide = wide, onClick = { dispatch(PlayerUiAction.SetAudiobookChoice(tune.reactionKey, if (choice == effectiveChoice) AudiobookChoice.AUTO else choice)) })
                        }
                    }
                    Spacer(Modifier.height(ROW_GAP_DP.dp))
                    // The text size is a fixed 20f here, not a uiTextSize lookup as used for the
                    // row labels.
                    link.roadio.riff.ui.RiffText("Changing a book to Music manually does not make it available for AI recommendations.", 20f, palette.muted, Modifier.fillMaxWidth(), softWrap = true, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
