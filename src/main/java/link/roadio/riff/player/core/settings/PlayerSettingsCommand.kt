/*
 * Defines the closed set of commands for player settings: parameterless objects for opening,
 * saving and cancelling, each with a parallel More variant, plus data classes that carry one new
 * value or a group of values. Because the interface is sealed, a when over it can be exhaustive
 * without an else branch, and adding a command breaks such expressions until they handle it.
 */
package link.roadio.riff.player.core.settings

public sealed interface PlayerSettingsCommand {
    /**
     * Data objects compare equal only to themselves and print their own name.
     */
    public data object Open : PlayerSettingsCommand
    public data object OpenMore : PlayerSettingsCommand
    public data object Save : PlayerSettingsCommand
    public data object SaveMore : PlayerSettingsCommand
    public data object Cancel : PlayerSettingsCommand
    public data object CancelMore : PlayerSettingsCommand
    public data class SetLongPress(val enabled: Boolean) : PlayerSettingsCommand
    public data class SetAutoSearch(val enabled: Boolean) : PlayerSettingsCommand
    public data class SetReplayGainMode(val mode: PlayerReplayGainMode) : PlayerSettingsCommand
    public data class SetReplayGainTarget(val target: PlayerReplayGainTarget) : PlayerSettingsCommand
    /**
     * Carries four values together in one command instead of four separate ones.
     */
    public data class SetProfileSettings(
        val colorScheme: PlayerColorScheme,
        val longPressStartsPlayback: Boolean,
        val autoSearch: Boolean,
        val ignoreLeadingArticles: Boolean,
    ) : PlayerSettingsCommand
    public data class RebaseDataLocation(val location: PlayerDataLocation) : PlayerSettingsCommand
    public data class SetTheme(val colorScheme: PlayerColorScheme) : PlayerSettingsCommand
    public data class SetDimBacklight(val mode: PlayerDimBacklightMode) : PlayerSettingsCommand
    public data class SetDiagonal(val diagonal: PlayerDiagonalChoice) : PlayerSettingsCommand
    public data class SetIgnoreLeadingArticles(val enabled: Boolean) : PlayerSettingsCommand
    /**
     * Horizontal and vertical densities travel separately, whereas AcceptDiagonal carries only
     * ppiX.
     */
    public data class AcceptCalibration(val ppiX: Float, val ppiY: Float) : PlayerSettingsCommand
    public data class AcceptDiagonal(val ppiX: Float) : PlayerSettingsCommand
    public data class SetRebuild(val rebuild: PlayerDatabaseRebuild) : PlayerSettingsCommand
}
