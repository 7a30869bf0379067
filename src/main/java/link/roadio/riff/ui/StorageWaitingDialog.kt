/*
 * Shows a modal at startup while the chosen USB/SD storage is unavailable. It switches between a
 * waiting view and a reset confirmation based on state.confirmation. Its buttons only report
 * StorageStartupAction values through dispatch and leave the state change to the caller.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import link.roadio.riff.player.core.settings.SettingsAccess

/**
 * The same primary button means REQUEST_RESET while waiting and CONFIRM_RESET once confirming.
 * This gives a two-step reset.
 */
@Composable
internal fun StorageWaitingDialog(
    state: StorageWaitingState,
    config: UiConfig,
    palette: UiPalette,
    dispatch: (StorageStartupAction) -> Unit,
) {
    // The density is read outside BoxWithConstraints because constraints are in pixels. For
    // example, a maxWidth of 1080 px at density 2.625 resolves the config for about 411.4 dp.
    val density = LocalDensity.current.density
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Width in pixels converted to dp
        val resolvedConfig = config.resolved(constraints.maxWidth / density, config.night)
        // Only RECOVERY_REQUIRED access adds the extra recovery handler and the touch-and-hold
        // hint.
        val recoveryRequired = state.access == SettingsAccess.RECOVERY_REQUIRED
        val title = if (state.confirmation) "Reset to Internal?" else "Waiting for USB/SD storage…"
        val message = if (state.confirmation) {
            "Start over with fresh Internal data? Settings, playlists and listening history on the selected storage will not be loaded."
        } else {
            "${state.volumeName}\nRiff will continue when the selected storage is available."
        }
        val actionLabel = if (state.confirmation) "Reset" else "Forget and reset to Internal"
        // The primary action is disabled while busy or when access is BLOCKED. The recovery
        // handler and its content description exist only in the waiting view with recovery
        // required.
        val action = RiffDialogAction(
            label = actionLabel,
            onClick = { dispatch(if (state.confirmation) StorageStartupAction.CONFIRM_RESET else StorageStartupAction.REQUEST_RESET) },
            enabled = !state.busy && state.access != SettingsAccess.BLOCKED,
            onLongClick = if (!state.confirmation && recoveryRequired) {
                { dispatch(StorageStartupAction.AUTHORIZE_RECOVERY) }
            } else {
                null
            },
            onLongClickLabel = "Confirm storage reset recovery".takeIf { !state.confirmation && recoveryRequired },
        )
        // A Cancel button appears only during confirmation, where it sends CANCEL_RESET. The
        // waiting view has no cancel button.
        RiffModalDialog(
            title = title,
            confirmation = action,
            cancellation = if (state.confirmation) {
                RiffDialogAction(
                    label = "Cancel",
                    onClick = { dispatch(StorageStartupAction.CANCEL_RESET) },
                    enabled = !state.busy,
                )
            } else {
                null
            },
            message = message,
            testTag = "storage:waiting-dialog",
            config = resolvedConfig,
            palette = palette,
        ) {
            // The spacing between text blocks comes from the resolved config, so it follows the
            // width-adjusted layout.
            val gap = resolvedConfig.float("geometry.targetSpacingMin").dp
            if (!state.confirmation) {
                Spacer(Modifier.height(gap))
                RiffModalText("To start over, forget this selection and reset to Internal.")
                if (recoveryRequired) {
                    Spacer(Modifier.height(gap))
                    RiffModalText("Touch and hold to reset when it is safe to do so.")
                }
            }
            // Any error is appended below the other text in both the waiting and confirmation
            // views.
            state.error?.let {
                Spacer(Modifier.height(gap))
                RiffModalText(it)
            }
        }
    }
}
