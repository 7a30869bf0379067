/*
 * Pairs a settings command with the next screen, an optional position reset and status text.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerColorScheme
import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild
import link.roadio.riff.player.core.settings.PlayerDiagonalChoice
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget

internal data class SettingsUiTransition(
    val command: PlayerSettingsCommand,
    val screen: PlayerScreen,
    val resetPosition: Boolean = false,
    val status: String? = null,
)

/*
 * Turns a settings-related PlayerUiAction into a SettingsUiTransition that pairs a
 * PlayerSettingsCommand with the screen to show next. UI-side enums are converted to their core
 * settings counterparts by constant name, so each pair of enums must keep matching names.
 * Calibration and diagonal acceptance also carry a formatted diagnostic line as the status, and
 * opening or closing the extra settings page also resets the list position.
 */
/**
 * Returns null for any action that is not a settings action, so callers can try this mapping first
 * and fall through to other handlers. Theme, long-press, leading-article and auto-search edits
 * stay on SETTINGS, while diagonal, backlight, replay-gain, rebuild and calibration edits stay on
 * SETTINGS_MORE. Only the open and close cases set resetPosition, and every other case leaves it
 * at the class default. valueOf throws IllegalArgumentException if a UI constant has no same-named
 * core constant. Diagnostics use the default locale, so 227.0 × 226.96 ppi prints as "227.0 ×
 * 227.0" and could use a comma as the decimal separator.
 */
internal fun settingsUiTransition(action: PlayerUiAction): SettingsUiTransition? = when (action) {
    // Entering the extra settings page sends OpenMore before switching screens.
    PlayerUiAction.OpenMoreSettings -> SettingsUiTransition(
        command = PlayerSettingsCommand.OpenMore,
        screen = PlayerScreen.SETTINGS_MORE,
        resetPosition = true,
    )
    // Leaving the extra page sends CancelMore rather than a save, then returns to the main
    // settings screen.
    PlayerUiAction.CloseMoreSettings -> SettingsUiTransition(
        command = PlayerSettingsCommand.CancelMore,
        screen = PlayerScreen.SETTINGS,
        resetPosition = true,
    )
    is PlayerUiAction.SetDraftTheme -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetTheme(PlayerColorScheme.valueOf(action.scheme.name)),
        screen = PlayerScreen.SETTINGS,
    )
    is PlayerUiAction.SetDraftDiagonal -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetDiagonal(PlayerDiagonalChoice.valueOf(action.diagonal.name)),
        screen = PlayerScreen.SETTINGS_MORE,
    )
    is PlayerUiAction.SetDraftLongPress -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetLongPress(action.enabled),
        screen = PlayerScreen.SETTINGS,
    )
    is PlayerUiAction.SetDraftIgnoreLeadingArticles -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetIgnoreLeadingArticles(action.enabled),
        screen = PlayerScreen.SETTINGS,
    )
    is PlayerUiAction.SetDraftAutoSearch -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetAutoSearch(action.enabled),
        screen = PlayerScreen.SETTINGS,
    )
    is PlayerUiAction.SetDraftDimBacklight -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetDimBacklight(action.mode),
        screen = PlayerScreen.SETTINGS_MORE,
    )
    is PlayerUiAction.SetDraftReplayGainMode -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetReplayGainMode(PlayerReplayGainMode.valueOf(action.mode.name)),
        screen = PlayerScreen.SETTINGS_MORE,
    )
    is PlayerUiAction.SetDraftReplayGainTarget -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetReplayGainTarget(PlayerReplayGainTarget.valueOf(action.target.name)),
        screen = PlayerScreen.SETTINGS_MORE,
    )
    is PlayerUiAction.SetDraftRebuild -> SettingsUiTransition(
        command = PlayerSettingsCommand.SetRebuild(PlayerDatabaseRebuild.valueOf(action.rebuild.name)),
        screen = PlayerScreen.SETTINGS_MORE,
    )
    is PlayerUiAction.AcceptCalibration -> SettingsUiTransition(
        command = PlayerSettingsCommand.AcceptCalibration(action.ppiX, action.ppiY),
        screen = PlayerScreen.SETTINGS_MORE,
        status = "Calibration candidate %.1f × %.1f ppi · draft only".format(action.ppiX, action.ppiY),
    )
    is PlayerUiAction.AcceptScreenDiagonal -> SettingsUiTransition(
        command = PlayerSettingsCommand.AcceptDiagonal(action.ppiX),
        screen = PlayerScreen.SETTINGS_MORE,
        status = "Scale: %.0f dpi · draft only".format(action.ppiX),
    )
    else -> null
}
