/*
 * Holds every player setting as one immutable value with a default for each field, so a
 * no-argument instance gives the initial settings and changes are made by copying.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.PlayerDimBacklightMode

/**
 * Both calibration densities stay null until set, and pendingRebuild, being a Set, lists each
 * rebuild at most once.
 */
data class PlayerSettingsUiState(
    val profileId: Int = 1,
    val colorScheme: ColorScheme = ColorScheme.SYSTEM,
    val diagonal: DiagonalChoice = DiagonalChoice.AUTO,
    val dataLocation: DataLocation = DataLocation.HU,
    val longPressStartsPlayback: Boolean = false,
    val autoSearch: Boolean = true,
    val ignoreLeadingArticles: Boolean = true,
    val dimBacklight: PlayerDimBacklightMode = PlayerDimBacklightMode.AUTO,
    val replayGainMode: ReplayGainMode = ReplayGainMode.F,
    val replayGainTarget: ReplayGainTarget = ReplayGainTarget.LUFS_23,
    val pendingRebuild: Set<DatabaseRebuild> = emptySet(),
    val calibrationPpiX: Float? = null,
    val calibrationPpiY: Float? = null,
)
