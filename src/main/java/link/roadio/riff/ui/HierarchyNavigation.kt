/*
 * Moves PlayerUiState between the hierarchy browser, its A-Z search screen and its menus, and
 * finds items in the browser tree. A non-null azDraftSteps marks an A-Z draft in progress and
 * shows the AZ_SEARCH screen. applyAzSearch commits that draft, clears it and increments
 * azApplyRevision. The restore and resume functions rebuild the path, paging, selector index and
 * offset, and focus. retainedSelectorAnchor clamps these values against a list of items, and the
 * find functions try a node's catalog before falling back to a full tree walk.
 */
package link.roadio.riff.ui

/**
 * While A-Z draft steps exist the hierarchy shows as the A-Z search screen; with no draft it is
 * the plain hierarchy.
 */
fun PlayerUiState.hierarchyScreen() = if (azDraftSteps == null) PlayerScreen.HIERARCHY else PlayerScreen.AZ_SEARCH

/**
 * Return to the hierarchy screen at the given path, A-Z steps, paging and focus.
 */
fun restoreHierarchyContainer(
    state: PlayerUiState,
    path: List<String>,
    steps: List<AzGroup>,
    page: Int = 0,
    pageSize: Int = state.pageSize,
    index: Int = 0,
    offset: Int = 0,
    focus: String? = null
): PlayerUiState = state.copy(
    screen = state.hierarchyScreen(),
    browserPath = path,
    page = page,
    pageSize = pageSize,
    selectorIndex = index,
    selectorOffset = offset,
    focusedItemId = focus,
    azSteps = steps,
    azDraftSteps = if (state.azDraftSteps != null) steps else null,
)

/**
 * Replays a saved snapshot through restoreHierarchyContainer, so whether a draft is kept, and
 * with it the screen shown, depends on the current state, not on the snapshot.
 */
fun restoreRememberedHierarchyContainer(state: PlayerUiState, remembered: HierarchyNavigationSnapshot) =
    restoreHierarchyContainer(
        state,
        remembered.browserPath,
        remembered.azSteps,
        remembered.page,
        remembered.pageSize,
        remembered.selectorIndex,
        remembered.selectorOffset,
        remembered.focusedItemId
    )

/** Number of items the A-Z search draws from: the children of the current node. */
fun autoSearchSourceItemCount(state: PlayerUiState): Int = state.currentNode().children.size

/**
 * Commits the A-Z draft. Any other screen, a missing draft or a missing snapshot returns the state
 * unchanged.
 */
fun applyAzSearch(state: PlayerUiState): PlayerUiState {
    if (state.screen != PlayerScreen.AZ_SEARCH) return state
    val steps = state.azDraftSteps ?: return state
    val snapshot = state.currentAzSnapshot() ?: return state
    // The selector is re-anchored against the draft result list, so the focused item stays focused
    // if it is still among the results.
    val anchor = retainedSelectorAnchor(
        snapshot.draftItems, state.selectorIndex, state.selectorOffset, state.focusedItemId, state.pageSize
    )
    // The new snapshot stores the draft items in both item slots with a query holding the
    // committed steps; azApplyRevision rises by one per commit, for example 4 to 5.
    return state.copy(
        screen = PlayerScreen.HIERARCHY,
        page = anchor.page,
        selectorIndex = anchor.index,
        selectorOffset = anchor.offset,
        focusedItemId = anchor.focusedItemId,
        azSteps = steps,
        azDraftSteps = null,
        azSnapshot = AzSearchSnapshot(
            AzSearchQuery(snapshot.query.source, steps, null),
            snapshot.draftItems,
            snapshot.draftItems,
            snapshot.resultCounts
        ),
        azApplyRevision = state.azApplyRevision + 1,
    )
}

/**
 * Return to the hierarchy screen, taking paging and focus from the opening state when it still
 * shows the same path and library generation.
 */
fun resumeHierarchyAfterMenu(state: PlayerUiState, opening: PlayerUiState?): PlayerUiState {
    // The opening state is used only if it shows the same path and library generation. Otherwise
    // every field falls back to the current state, for example after a library reload while the
    // menu was open.
    val menuSelection = opening?.takeIf {
        it.browserPath == state.browserPath && it.libraryGeneration == state.libraryGeneration
    }
    return state.copy(
        screen = state.hierarchyScreen(),
        page = menuSelection?.page ?: state.page,
        pageSize = menuSelection?.pageSize ?: state.pageSize,
        selectorIndex = menuSelection?.selectorIndex ?: state.selectorIndex,
        selectorOffset = menuSelection?.selectorOffset ?: state.selectorOffset,
        focusedItemId = menuSelection?.focusedItemId ?: state.focusedItemId,
    )
}

/**
 * Height of the selector's bottom key layer: all key rows with their gaps, clamped so it fits
 * below one row and above one key row of the body.
 */
fun selectorBottomLayerHeight(
    bodyHeight: Float,
    rowHeight: Float,
    rows: Int,
    wide: Boolean,
    keyHeight: Float = if (wide) 100f else 76f,
    gap: Float = 24f,
): Float {
    // Key rows plus the gaps between them; for example 3 narrow rows give 3*76 + 2*24 = 276, and 0
    // rows give 0 because the gap count is floored at 0.
    val naturalHeight = rows * keyHeight + (rows - 1).coerceAtLeast(0) * gap
    val menuTop = (bodyHeight - keyHeight - gap).coerceAtLeast(0f)
    val rowsBottom = (bodyHeight - rowHeight - gap).coerceAtLeast(keyHeight)
    // Takes the smallest of the three heights. With body 400, row 120, narrow keys and 3 rows:
    // menuTop is 300, rowsBottom is 256 and natural is 276, so the result is 256.
    return naturalHeight.coerceAtMost(menuTop.coerceAtMost(rowsBottom))
}

/**
 * Find an item by id: through the node's catalog (and its playlist rows) when it has one,
 * otherwise by walking the tree.
 */
fun findBrowserItem(node: BrowserItem, id: String): BrowserItem? {
    if (node.id == id) return node
    // With no catalog, the whole subtree is searched depth-first, starting with the node itself.
    val catalog = node.catalog ?: return findBrowserItem(node) { item -> item.id == id }
    catalog.find(id)?.let { return it }
    // For a playlist: id, keeps the first two colon-separated parts; for example playlist:a:b
    // gives playlist:a, which is looked up under the category:playlists row.
    val containerId = id.takeIf { it.startsWith("playlist:") }?.split(':')?.take(2)?.joinToString(":")
    val containers = rowById(node.children, "category:playlists")?.children.orEmpty()
    val container = containerId?.let { rowById(containers, it) }
    // The id may be the container itself; otherwise only the container's direct children are
    // checked through rowById.
    if (container?.id == id) return container
    return container?.children?.let { rowById(it, id) }
}

/** Find an item by its reaction key. */
fun findByReactionKey(node: BrowserItem, reactionKey: String): BrowserItem? {
    // With a catalog, its find result is returned even when null, and the tree is never walked.
    node.catalog?.let { return it.find(reactionKey) }
    return findBrowserItem(node) { item -> item.reactionKey == reactionKey }
}

/**
 * Pre-order search: each node is tested before its children, and the first match in child order
 * wins.
 */
private fun findBrowserItem(node: BrowserItem, predicate: (BrowserItem) -> Boolean): BrowserItem? {
    if (predicate(node)) return node
    node.children.forEach { child ->
        findBrowserItem(child, predicate)?.let { return it }
    }
    return null
}

/**
 * Clamp the index into the items, keep the focused id while it is still present (else take the id
 * at that index) and derive the page from the index.
 */
fun retainedSelectorAnchor(
    items: List<BrowserItem>,
    index: Int,
    offset: Int,
    focusedItemId: String?,
    pageSize: Int
): SelectorAnchor {
    // An empty list has lastIndex -1, which is floored to 0; getOrNull then yields null, so the id
    // is null.
    val boundedIndex = index.coerceIn(0, items.lastIndex.coerceAtLeast(0))
    val id = focusedItemId?.takeIf { candidate -> items.any { it.id == candidate } }
        ?: items.getOrNull(boundedIndex)?.id
    // The page is the index divided by the page size, with the size floored at 1 to avoid dividing
    // by zero; index 25 with size 10 gives page 2. A negative offset becomes 0.
    return SelectorAnchor(boundedIndex / pageSize.coerceAtLeast(1), boundedIndex, offset.coerceAtLeast(0), id)
}
