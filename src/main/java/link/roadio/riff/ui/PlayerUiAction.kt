/*
 * Two predicates classify player UI actions: one marks actions that need ready AI data, the other
 * decides which actions may run while the A–Z overlay is shown.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.selection.AiPteBand
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode

/**
 * && binds tighter than ||, so categoryId is checked only when the action is an OpenCategory.
 */
internal fun PlayerUiAction.requiresReadyAiData(): Boolean =
    this is PlayerUiAction.SetAiPoint ||
        this == PlayerUiAction.CreateAiQueue ||
        this is PlayerUiAction.OpenCategory && categoryId == "category:ai"

/**
 * Any action not listed, including newly added ones, is blocked by the else branch.
 */
internal fun PlayerUiAction.allowedDuringAzOverlay(): Boolean = when (this) {
    PlayerUiAction.CancelAzSearch,
    PlayerUiAction.AzBackspace,
    PlayerUiAction.IdleTimeout,
    is PlayerUiAction.SelectAzGroup,
    is PlayerUiAction.ReportHierarchyViewport,
    PlayerUiAction.OpenMain,
    PlayerUiAction.TogglePlaybackSurface,
    PlayerUiAction.NavigateParent,
    PlayerUiAction.OpenAzSearch,
    is PlayerUiAction.NavigateTo,
    is PlayerUiAction.Play,
    is PlayerUiAction.SetReaction,
    is PlayerUiAction.OpenRowActions,
    is PlayerUiAction.RememberFocus,
    is PlayerUiAction.RememberSelectorPosition,
    is PlayerUiAction.SelectorScrolled,
    is PlayerUiAction.PreviousPage,
    is PlayerUiAction.NextPage -> true
    // Breadcrumbs are only usable while the overlay is in search mode
    is PlayerUiAction.SelectAzBreadcrumb -> inSearch
    else -> false
}

/*
 * Defines the closed set of actions that UI code can dispatch. Each action is either a data object
 * with no payload or a data class carrying the ids, values or measurements it needs. Because the
 * interface is sealed, a Kotlin when over it can be exhaustive, so adding a member makes every
 * exhaustive when fail to compile until it handles the new case. Data classes compare by value, so
 * two actions built from equal arguments are equal, while each data object is a single instance.
 */
/**
 * Internal, so only code in the same module can see or dispatch these actions, and sealed, so no
 * implementation can be declared outside this module and package.
 */
internal sealed interface PlayerUiAction {
    data class OpenCategory(val categoryId: String) : PlayerUiAction
    data class NavigateTo(val itemId: String) : PlayerUiAction
    data object NavigateParent : PlayerUiAction
    data object OpenAzSearch : PlayerUiAction
    data object CancelAzSearch : PlayerUiAction
    data class SelectAzGroup(val group: AzGroup) : PlayerUiAction
    /**
     * Nothing here ties the sizes of path and steps together, and inSearch is false unless the
     * caller passes it.
     */
    data class SelectAzBreadcrumb(
        val path: List<String>,
        val steps: List<AzGroup>,
        val inSearch: Boolean = false,
    ) : PlayerUiAction
    data object AzBackspace : PlayerUiAction
    data class Play(val itemId: String) : PlayerUiAction
    data object TogglePlaybackSurface : PlayerUiAction
    /**
     * Both defaults mean SetCurrentReaction() with no arguments carries a null preference and no
     * ban toggle. SetReaction below differs only in naming its target item explicitly.
     */
    data class SetCurrentReaction(
        val preference: Preference? = null,
        val toggleBan: Boolean = false,
    ) : PlayerUiAction
    data class SetReaction(
        val itemId: String,
        val preference: Preference? = null,
        val toggleBan: Boolean = false,
    ) : PlayerUiAction
    /**
     * The fraction is passed through unchecked, so any range limit must be applied by whoever
     * handles it.
     */
    data class Seek(val fraction: Float) : PlayerUiAction
    data object Previous : PlayerUiAction
    data object Next : PlayerUiAction
    data object TogglePlayback : PlayerUiAction
    data object PlaybackFinished : PlayerUiAction
    data object ToggleShuffle : PlayerUiAction
    data object ToggleRepeat : PlayerUiAction
    data object MarkBookmark : PlayerUiAction
    /**
     * Both ids are Long and positional, so swapping playlistId and markId still compiles; named
     * arguments avoid that.
     */
    data class RemoveBookmark(
        val playlistId: Long,
        val markId: Long,
    ) : PlayerUiAction
    data object AdvanceAudiobookSpeed : PlayerUiAction
    data object ResetAudiobookSpeed : PlayerUiAction
    data class SetAudiobookChoice(val objectKey: String, val choice: AudiobookChoice) : PlayerUiAction
    data object CreateAiQueue : PlayerUiAction
    data object OpenAiActions : PlayerUiAction
    data object OpenAiPlaylistSelector : PlayerUiAction
    data class OpenPlaylistSelector(val sourceItemId: String) : PlayerUiAction
    data class AddToPlaylist(val playlistId: Long) : PlayerUiAction
    data object ClosePlaylistSelector : PlayerUiAction
    data object RequestNewPlaylist : PlayerUiAction
    data class RequestPlaylistRename(val playlistId: Long) : PlayerUiAction
    data class UpdatePlaylistName(val value: String) : PlayerUiAction
    data object ConfirmPlaylistName : PlayerUiAction
    data object CancelPlaylistName : PlayerUiAction
    data class RequestPlaylistDelete(val playlistId: Long) : PlayerUiAction
    /**
     * As with RemoveBookmark, two Long ids share one type, so argument order is not checked by the
     * compiler.
     */
    data class RemovePlaylistOccurrence(
        val playlistId: Long,
        val occurrenceId: Long,
    ) : PlayerUiAction
    data object ConfirmPlaylistDelete : PlayerUiAction
    data object CancelPlaylistDelete : PlayerUiAction
    data object CloseAiActions : PlayerUiAction
    /**
     * Arousal comes first and valence second, both as plain Floats with no range enforced here.
     */
    data class SetAiPoint(val arousal: Float, val valence: Float) : PlayerUiAction
    data object ToggleContentMode : PlayerUiAction
    data class ToggleAiPteBand(val pteBand: AiPteBand) : PlayerUiAction
    data class SetAiSize(val size: Int) : PlayerUiAction
    data class OpenRowActions(val itemId: String) : PlayerUiAction
    data object CloseRowActions : PlayerUiAction
    data class SetDraftProfile(val profileId: Int) : PlayerUiAction
    data class SetDraftTheme(val scheme: ColorScheme) : PlayerUiAction
    data class SetDraftLongPress(val enabled: Boolean) : PlayerUiAction
    data class SetDraftAutoSearch(val enabled: Boolean) : PlayerUiAction
    data class SetDraftIgnoreLeadingArticles(val enabled: Boolean) : PlayerUiAction
    data class SetDraftDiagonal(val diagonal: DiagonalChoice) : PlayerUiAction
    data class SetDraftReplayGainMode(val mode: ReplayGainMode) : PlayerUiAction
    data class SetDraftReplayGainTarget(val target: ReplayGainTarget) : PlayerUiAction
    data class SetDraftDimBacklight(val mode: PlayerDimBacklightMode) : PlayerUiAction
    data class SetDraftRebuild(val rebuild: DatabaseRebuild) : PlayerUiAction
    data object OpenMoreSettings : PlayerUiAction
    data object CloseMoreSettings : PlayerUiAction
    data object OpenSettings : PlayerUiAction
    data object OpenSettingsLongPress : PlayerUiAction
    data object CancelSettings : PlayerUiAction
    data object SaveSettings : PlayerUiAction
    data object AcknowledgeSafListingBug : PlayerUiAction
    data object SaveMoreSettings : PlayerUiAction
    data object OpenCalibration : PlayerUiAction
    data object CancelCalibration : PlayerUiAction
    /**
     * Calibration carries density on both axes, while AcceptScreenDiagonal below carries only
     * ppiX.
     */
    data class AcceptCalibration(val ppiX: Float, val ppiY: Float) : PlayerUiAction
    data object OpenScreenDiagonal : PlayerUiAction
    data object CancelScreenDiagonal : PlayerUiAction
    data class AcceptScreenDiagonal(val ppiX: Float) : PlayerUiAction
    data object OpenDataStorageSelector : PlayerUiAction
    data class SelectDataStorage(val storageId: String) : PlayerUiAction
    data object ConfirmDataStorageSelection : PlayerUiAction
    data object CancelDataStorageSelector : PlayerUiAction
    /**
     * Each page step carries its own page size instead of relying on a stored value, so the
     * dispatching side decides how far to move.
     */
    data class PreviousPage(val pageSize: Int) : PlayerUiAction
    data class NextPage(val pageSize: Int) : PlayerUiAction
    data class RememberFocus(val itemId: String) : PlayerUiAction
    /**
     * The first three values are pixel measurements, while visibleCapacity is a row count reported
     * alongside them.
     */
    data class ReportHierarchyViewport(
        val rowHeightPx: Int,
        val rowGapPx: Int,
        val viewportHeightPx: Int,
        val visibleCapacity: Int,
    ) : PlayerUiAction
    /**
     * Index, offset and pageSize are plain Ints with no bounds checked at construction.
     */
    data class RememberSelectorPosition(
        val index: Int,
        val offset: Int,
        val pageSize: Int,
    ) : PlayerUiAction
    /**
     * Sent by BoundedSelector each time its list scrolls; reduced like RememberSelectorPosition.
     */
    data class SelectorScrolled(val position: SelectorScrollPosition) : PlayerUiAction
    data object OpenMain : PlayerUiAction
    data object IdleTimeout : PlayerUiAction
    data object OpenSettingsRecovery : PlayerUiAction
    data object OpenSafGrantSelector : PlayerUiAction
    data object OpenSafDocumentTree : PlayerUiAction
    /**
     * The picked location arrives as a String rather than a parsed Uri, and grantFlags is kept as
     * a raw Int bit set.
     */
    data class SafGrantPicked(
        val uri: String,
        val grantFlags: Int,
    ) : PlayerUiAction
    data object SafGrantPickerFailed : PlayerUiAction
    data class RequestSafGrantRemoval(val grantId: String) : PlayerUiAction
    data object ConfirmSafGrantRemoval : PlayerUiAction
    data object CancelSafGrantRemoval : PlayerUiAction
    data object SaveSafGrantSelector : PlayerUiAction
    data object CancelSafGrantSelector : PlayerUiAction
}
