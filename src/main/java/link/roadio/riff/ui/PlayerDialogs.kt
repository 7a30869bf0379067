/*
 * Shows the player's modal dialogs based on PlayerUiState, one for each pending request field that
 * is non-null. Every button press and text edit is sent back as a PlayerUiAction through the
 * dispatcher from LocalRiffDispatch; nothing here changes state directly. While
 * playlistMutationInProgress is true, the playlist dialogs disable their controls, block dismissal
 * and show playlistMutationError if one is set. The name field is fully controlled: it displays
 * playlistNameDraft, and each keystroke goes round through UpdatePlaylistName before the field
 * shows it.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each request is checked on its own, so if several are non-null at once, all of their dialogs are
 * composed.
 */
@Composable
internal fun AppDialogs(state: PlayerUiState) {
    val send = LocalRiffDispatch.current
    state.playlistNameRequest?.let { PlaylistNameDialog(state, it) }
    // The dialog shows the playlist name from the request, and confirming or cancelling only sends
    // an action, so the request is cleared by whoever handles that action.
    state.pendingPlaylistDelete?.let { request ->
        RiffModalDialog(
            title = "Delete playlist?",
            confirmation = RiffDialogAction("OK", { send(PlayerUiAction.ConfirmPlaylistDelete) }, enabled = !state.playlistMutationInProgress),
            cancellation = RiffDialogAction("Cancel", { send(PlayerUiAction.CancelPlaylistDelete) }, enabled = !state.playlistMutationInProgress),
            errorMessage = state.playlistMutationError,
            dismissible = !state.playlistMutationInProgress,
            testTag = "playlist:delete-dialog",
        ) {
            RiffModalText(request.name)
            Spacer(Modifier.height(uiDimension("targetSpacingMin")))
            RiffModalText("The active playback queue will not change.")
        }
    }
    // When selectedStorageAvailable is false, a second sentence is added warning that indexing
    // cannot run. Otherwise the prompt is only the question with the folder label in curly quotes.
    state.pendingSafGrantRemoval?.let { request ->
        val warning = if (state.selectedStorageAvailable) {
            "Stop using \u201c${request.label}\u201d after you press OK?"
        } else {
            "Stop using \u201c${request.label}\u201d after you press OK? " +
                "Application data storage is unavailable, so indexing cannot run."
        }
        // This dialog has no enabled flags and no error message, so it can always be dismissed and
        // both buttons are always active.
        RiffModalDialog(
            title = "Remove media folder?",
            cancellation = RiffDialogAction("Cancel", { send(PlayerUiAction.CancelSafGrantRemoval) }),
            confirmation = RiffDialogAction("Remove", { send(PlayerUiAction.ConfirmSafGrantRemoval) }),
            message = warning,
            dismissible = true,
        )
    }
}

@Composable
internal fun PlaylistNameDialog(state: PlayerUiState, request: PlaylistNameUiRequest) {
    val send = LocalRiffDispatch.current
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    // remember keeps the same FocusRequester across recompositions, so the requestFocus call below
    // targets the requester attached to the text field's modifier.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Focus the name field and bring up the keyboard when the dialog opens.
    LaunchedEffect(request) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    // The operation picks the title. Any value other than CREATE is treated as a rename.
    RiffModalDialog(
        title = if (request.operation == PlaylistNameOperation.CREATE) "New playlist" else "Rename playlist",
        confirmation = RiffDialogAction(
            label = "OK",
            onClick = { send(PlayerUiAction.ConfirmPlaylistName) },
            enabled = !state.playlistMutationInProgress && state.playlistNameDraft.isNotBlank(),
        ),
        cancellation = RiffDialogAction("Cancel", { send(PlayerUiAction.CancelPlaylistName) }, enabled = !state.playlistMutationInProgress),
        errorMessage = state.playlistMutationError,
        dismissible = !state.playlistMutationInProgress,
        testTag = "playlist:name-dialog",
    ) {
        BasicTextField(
            value = state.playlistNameDraft,
            onValueChange = { send(PlayerUiAction.UpdatePlaylistName(it)) },
            enabled = !state.playlistMutationInProgress,
            singleLine = true,
            textStyle = riffModalTextStyle(),
            cursorBrush = SolidColor(Color(palette.primary)),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only for an empty draft. A draft of "  " hides it, yet
                    // OK stays disabled because isNotBlank rejects whitespace.
                    if (state.playlistNameDraft.isEmpty()) {
                        RiffModalText("Playlist name", muted = true)
                    }
                    // The inner field is drawn after the placeholder inside the Box, so the cursor
                    // and typed text are layered on top of it.
                    innerTextField()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = uiDimension("navTarget"))
                .clip(RoundedCornerShape(Dp(config.float("geometry.cornerRadius"))))
                .background(Color(palette.background))
                .border(2.dp, Color(palette.outline), RoundedCornerShape(Dp(config.float("geometry.cornerRadius"))))
                .padding(10.dp)
                .focusRequester(focusRequester)
                .testTag("playlist:name-input"),
        )
    }
}
