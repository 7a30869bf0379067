/*
 * Two predicates classify player UI actions: one marks actions that need ready AI data, the other
 * decides which actions may run while the A–Z overlay is shown.
 */
package link.roadio.riff.ui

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
    is PlayerUiAction.PreviousPage,
    is PlayerUiAction.NextPage -> true
    // Breadcrumbs are only usable while the overlay is in search mode
    is PlayerUiAction.SelectAzBreadcrumb -> inSearch
    else -> false
}
