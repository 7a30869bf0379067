/*
 * Pairs a settings command with the next screen, an optional position reset and status text.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.PlayerSettingsCommand

internal data class SettingsUiTransition(
    val command: PlayerSettingsCommand,
    val screen: PlayerScreen,
    val resetPosition: Boolean = false,
    val status: String? = null,
)
