/*
 * Builds the trail of A–Z filter scopes along the browser path and applies crumb selection or
 * search exit to PlayerUiState. The display trail prefers stored breadcrumbs and, while searching,
 * shows draft steps for the current scope. A selection is checked against that trail before the
 * state is rewritten.
 */
package link.roadio.riff.ui

internal fun azBreadcrumbScopes(
    root: BrowserItem,
    path: List<String>,
    currentSteps: List<AzGroup>,
    rememberedSteps: (List<String>) -> List<AzGroup>,
): List<AzBreadcrumbScope> {
    // An empty path yields a single root scope; otherwise the root itself gets no crumb.
    if (path.isEmpty()) return listOf(AzBreadcrumbScope(emptyList(), root.label, currentSteps))
    val scopes = mutableListOf<AzBreadcrumbScope>()
    var parent = root
    path.forEachIndexed { index, id ->
        parent = rowById(parent.children, id) ?: return emptyList()
        val prefix = path.take(index + 1)
        // For path [a, b], prefix [a] takes remembered steps and [a, b] takes currentSteps.
        val steps = if (prefix == path) currentSteps else rememberedSteps(prefix)
        scopes += AzBreadcrumbScope(prefix, parent.label, steps)
    }
    return scopes
}

internal fun PlayerUiState.azBreadcrumbScopesForDisplay(): List<AzBreadcrumbScope> {
    // Without stored breadcrumbs, the trail is rebuilt with no remembered steps for ancestors.
    val scopes = azBreadcrumbs.ifEmpty {
        azBreadcrumbScopes(root, browserPath, azSteps) { emptyList() }
    }
    return scopes.map { scope ->
        if (screen != PlayerScreen.AZ_SEARCH || scope.path != browserPath) {
            scope
        } else {
            scope.copy(steps = azDraftSteps ?: azSteps)
        }
    }
}

internal fun selectAzBreadcrumb(
    state: PlayerUiState,
    action: PlayerUiAction.SelectAzBreadcrumb,
): PlayerUiState {
    val searching = state.screen == PlayerScreen.AZ_SEARCH
    // Rejects a crumb when not on the hierarchy or search screen, when it comes from the other
    // mode, or when its path is not a prefix of the current browser path.
    if ((state.screen != PlayerScreen.HIERARCHY && !searching) ||
        action.inSearch != searching ||
        action.path.size > state.browserPath.size ||
        state.browserPath.take(action.path.size) != action.path
    ) {
        return state
    }
    val target = state.azBreadcrumbScopesForDisplay().firstOrNull { it.path == action.path }
    // The selected steps must be a prefix of the steps the crumb currently displays.
    val validSteps = target != null &&
        action.steps.size <= target.steps.size &&
        target.steps.take(action.steps.size) == action.steps
    if (!validSteps) return state
    var node = state.root
    action.path.forEach { part ->
        node = rowById(node.children, part) ?: return state
    }
    val draft = action.steps.takeIf { searching }
    val restoredSource = node.children
    // A snapshot is kept only if it was built over this exact children list and, outside search,
    // with the same applied steps.
    val reusableSnapshot = state.azSnapshot?.takeIf { snapshot ->
        snapshot.query.source === restoredSource && (searching || snapshot.query.applied == action.steps)
    }
    return state.copy(
        browserPath = action.path,
        page = 0,
        selectorIndex = 0,
        selectorOffset = 0,
        azSteps = action.steps,
        azDraftSteps = draft,
        azSnapshot = reusableSnapshot,
        azApplyRevision = state.azApplyRevision + 1L,
        focusedItemId = null,
    )
}

internal fun clearAzSearch(state: PlayerUiState): PlayerUiState {
    if (state.screen != PlayerScreen.AZ_SEARCH) return state
    return state.copy(
        screen = PlayerScreen.HIERARCHY,
        page = 0,
        selectorIndex = 0,
        selectorOffset = 0,
        focusedItemId = state.currentNode().children.firstOrNull()?.id,
        azSteps = emptyList(),
        azDraftSteps = null,
        azSnapshot = null,
        azApplyRevision = state.azApplyRevision + 1L,
    )
}
