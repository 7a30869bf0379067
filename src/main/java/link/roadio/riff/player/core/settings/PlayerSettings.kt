/*
 * Immutable bundle of player preferences; since every property has a default, PlayerSettings()
 * gives the baseline configuration, and copy() changes single values.
 */
package link.roadio.riff.player.core.settings

/**
 * Both calibration PPI fields are nullable and start as null; the replay gain defaults are mode F
 * with target LUFS_23.
 */
data class PlayerSettings(
    val colorScheme: PlayerColorScheme = PlayerColorScheme.SYSTEM,
    val diagonal: PlayerDiagonalChoice = PlayerDiagonalChoice.AUTO,
    val dataLocation: PlayerDataLocation = PlayerDataLocation.HU,
    val longPressStartsPlayback: Boolean = false,
    val autoSearch: Boolean = true,
    val ignoreLeadingArticles: Boolean = true,
    val dimBacklight: PlayerDimBacklightMode = PlayerDimBacklightMode.AUTO,
    val replayGainMode: PlayerReplayGainMode = PlayerReplayGainMode.F,
    val replayGainTarget: PlayerReplayGainTarget = PlayerReplayGainTarget.LUFS_23,
    val calibrationPpiX: Float? = null,
    val calibrationPpiY: Float? = null,
)
