/*
 * Remembers where the user was in each browsing hierarchy so that returning to a category, a
 * container or a parent can restore its page, selection and A-Z filter. Positions live in two
 * maps: one keyed by root category and one keyed by the exact browser path, and rememberHierarchy
 * writes to both at once. A-Z search keeps a separate return anchor, captured when the search
 * opens, so that cancelling can restore the pre-search position and reuse a still-matching cached
 * result. When the browser tree is reloaded, repairNavigationMemory or repairedCopy remaps every
 * stored position onto the new tree.
 */
package link.roadio.riff.ui

internal class PlayerNavigationState(
    rootSnapshots: Map<HierarchyRoot, HierarchyNavigationSnapshot> = emptyMap(),
    containerSnapshots: Map<List<String>, HierarchyNavigationSnapshot> = emptyMap(),
) {
    /**
     * Latest remembered position per root category, overwritten on every rememberHierarchy call
     * for that root.
     */
    val roots: MutableMap<HierarchyRoot, HierarchyNavigationSnapshot> = rootSnapshots.toMutableMap()
    /**
     * Remembered positions keyed by full browser path, so each container keeps its own page and
     * filter.
     */
    val containers: MutableMap<List<String>, HierarchyNavigationSnapshot> = containerSnapshots.toMutableMap()

    /**
     * Return anchor for cancelling A-Z search; set by openAzSearch and saveAzSearchFilter and
     * cleared only by clearSearchReturn.
     */
    private var azReturnSnapshot: AzSearchSnapshot? = null
    private var azReturnRoot: HierarchyRoot? = null

    fun clearSearchReturn() {
        azReturnSnapshot = null
        azReturnRoot = null
    }

    /**
     * Disabled categories are ignored, and the AI category is refused in audiobook mode. A
     * category with no matching HierarchyRoot leaves the state unchanged.
     */
    fun openCategory(old: PlayerUiState, categoryId: String): PlayerUiState {
        val category = old.root.children.firstOrNull { item -> item.id == categoryId }
        if (category?.enabled == false) return old
        if (old.contentMode == ContentMode.AUDIOBOOK && categoryId == "category:ai") return old
        if (categoryId == "category:ai") {
            return old.copy(
                screen = PlayerScreen.AI,
                browserPath = listOf(categoryId),
                hierarchyRoot = null,
                page = 0,
                azSteps = emptyList(),
                azDraftSteps = null,
                azAutoEntryPending = false,
            )
        }
        val root = HierarchyRoot.entries.firstOrNull { item -> item.categoryId == categoryId } ?: return old
        // Playlists restore from the container memory of their top-level path rather than the
        // per-root entry, so they reopen at the top level instead of the deepest point last
        // visited.
        val saved = if (root == HierarchyRoot.PLAYLISTS) containers[listOf(categoryId)] else roots[root]
        // A remembered position is only reused while its path still exists in the tree.
        val validSaved = saved?.takeIf { pathNode(old.root, it.browserPath) != null }
        return old.copy(
            screen = PlayerScreen.HIERARCHY,
            hierarchyRoot = root,
            browserPath = validSaved?.browserPath ?: listOf(categoryId),
            page = validSaved?.page ?: 0,
            pageSize = validSaved?.pageSize ?: 1,
            selectorIndex = validSaved?.selectorIndex ?: 0,
            selectorOffset = validSaved?.selectorOffset ?: 0,
            focusedItemId = validSaved?.focusedItemId,
            azSteps = validSaved?.azSteps.orEmpty(),
            azDraftSteps = null,
            azAutoEntryPending = true,
        )
    }

    fun navigateAzBreadcrumb(old: PlayerUiState, action: PlayerUiAction.SelectAzBreadcrumb): PlayerUiState {
        val updated = selectAzBreadcrumb(old, action)
        // A breadcrumb change made inside A-Z search is committed as the filter immediately.
        if (updated !== old && old.screen == PlayerScreen.AZ_SEARCH) return saveAzSearchFilter(updated)
        if (updated === old) return updated
        if (updated.browserPath == old.browserPath) return updated
        val remembered = containers[updated.browserPath]
        // A remembered container is restored only if its saved filter equals the steps the
        // breadcrumb produced; otherwise its page and selection would index a different filtered
        // list.
        if (remembered?.azSteps != updated.azSteps) return updated
        return restoreRememberedHierarchyContainer(updated, remembered)
    }

    fun navigate(old: PlayerUiState, itemId: String): PlayerUiState {
        val child = rowById(old.currentNode().children, itemId) ?: return old
        // Tracks are leaves and cannot be entered.
        if (child.kind == BrowserKind.TRACK) return old
        val remembered = containers[old.browserPath + itemId]
        return restoreHierarchyContainer(
            state = old,
            path = old.browserPath + itemId,
            steps = remembered?.azSteps.orEmpty(),
            page = remembered?.page ?: 0,
            pageSize = remembered?.pageSize ?: old.pageSize,
            index = remembered?.selectorIndex ?: 0,
            offset = remembered?.selectorOffset ?: 0,
            focus = remembered?.focusedItemId ?: itemId,
        )
    }

    fun navigateParent(old: PlayerUiState): PlayerUiState {
        if (old.browserPath.size <= 1) {
            // At top level with a search draft open, back does nothing, so the draft is not
            // discarded by leaving to the main screen.
            if (old.azDraftSteps != null) return old
            return openMain(old)
        }
        val target = old.browserPath.dropLast(1)
        val remembered = containers[target]
        return restoreHierarchyContainer(
            state = old,
            path = target,
            steps = remembered?.azSteps.orEmpty(),
            page = remembered?.page ?: 0,
            pageSize = remembered?.pageSize ?: old.pageSize,
            index = remembered?.selectorIndex ?: 0,
            offset = remembered?.selectorOffset ?: 0,
            focus = remembered?.focusedItemId ?: old.browserPath.last(),
        )
    }

    fun openAzSearch(old: PlayerUiState): PlayerUiState {
        // Search opens only from a hierarchy list that has rows; otherwise only the auto-entry
        // flag is cleared so it does not fire again.
        if (old.screen != PlayerScreen.HIERARCHY || old.currentNode().children.isEmpty()) {
            return old.copy(
                azAutoEntryPending = false,
            )
        }
        azReturnSnapshot = old.azSnapshot
        azReturnRoot = old.hierarchyRoot
        return old.copy(
            screen = PlayerScreen.AZ_SEARCH,
            azDraftSteps = old.azSteps,
            azAutoEntryPending = false,
        )
    }

    fun cancelAzSearch(old: PlayerUiState): PlayerUiState {
        if (old.azDraftSteps == null) return old
        // Cancelling returns to the position remembered for the root recorded at search entry,
        // falling back to the current state when nothing was remembered.
        val remembered = roots[azReturnRoot ?: old.hierarchyRoot]
        val remotePath = remembered?.browserPath ?: old.browserPath
        val remoteSteps = remembered?.azSteps ?: old.azSteps
        val children = pathNode(old.root, remotePath)?.children
        // A cached search result is only valid for the exact same source list and applied filter.
        val returnSnapshot = azReturnSnapshot
            ?.takeIf { it.query.source === children && it.query.applied == remoteSteps }
            ?: old.azSnapshot
                ?.takeIf { it.query.source === children && it.query.applied == remoteSteps }
        return old.copy(
            screen = PlayerScreen.HIERARCHY,
            hierarchyRoot = azReturnRoot ?: old.hierarchyRoot,
            browserPath = remotePath,
            page = remembered?.page ?: old.page,
            pageSize = remembered?.pageSize ?: old.pageSize,
            selectorIndex = remembered?.selectorIndex ?: old.selectorIndex,
            selectorOffset = remembered?.selectorOffset ?: old.selectorOffset,
            focusedItemId = remembered?.focusedItemId,
            azSteps = remoteSteps,
            azDraftSteps = null,
            azAutoEntryPending = false,
            azSnapshot = returnSnapshot,
            azAutoApplyPending = false,
        )
    }

    fun backspaceAzSearch(old: PlayerUiState): PlayerUiState {
        val draft = old.azDraftSteps ?: return old
        if (draft.isEmpty()) return old
        // Removing a group resets page, selection and focus in the remembered position, because
        // the previous selection belonged to the narrower list.
        return saveAzSearchFilter(old.copy(azDraftSteps = draft.dropLast(1)), true)
    }

    /**
     * Commits any open draft and stores navigation memory, but copies back only the A-Z fields, so
     * screen and position stay as they were. From the row-actions menu, the memory is saved for
     * the hierarchy that the menu would resume to.
     */
    fun rememberPlaybackFilter(old: PlayerUiState, opening: PlayerUiState? = null): PlayerUiState {
        val current = saveAzSearchFilter(
            if (old.screen == PlayerScreen.ROW_ACTIONS) resumeHierarchyAfterMenu(old, opening) else old,
        )
        return old.copy(
            azSteps = current.azSteps,
            azDraftSteps = current.azDraftSteps,
            azAutoEntryPending = current.azAutoEntryPending,
            azSnapshot = current.azSnapshot,
            azAutoApplyPending = current.azAutoApplyPending,
            azApplyRevision = current.azApplyRevision,
        )
    }

    private fun saveAzSearchFilter(
        old: PlayerUiState,
        resetReturnAnchor: Boolean = false,
    ): PlayerUiState {
        val draft = old.azDraftSteps
        if (draft == null) {
            rememberHierarchy(old)
            return old
        }
        // The displayed result is reused only if it was computed for exactly this draft (its
        // draft, or its applied steps when it has no draft).
        val completeDraft = old.azDisplaySnapshot()?.takeIf {
            (it.query.draft ?: it.query.applied) == draft
        }
        val draftChanged = old.azSteps != draft
        val updated = old.copy(
            azSteps = draft,
            azAutoEntryPending = false,
            azSnapshot = completeDraft?.let {
                // Applied and draft become the same steps, with the draft items serving as both
                // lists.
                AzSearchSnapshot(AzSearchQuery(it.query.source, draft, draft), it.draftItems, it.draftItems, it.resultCounts)
            } ?: old.azSnapshot,
            azAutoApplyPending = false,
            azApplyRevision = old.azApplyRevision + if (draftChanged) 1L else 0L,
        )
        // The hierarchy is remembered as if the search were already closed.
        val closed = updated.copy(screen = PlayerScreen.HIERARCHY, azDraftSteps = null)
        rememberHierarchy(
            if (resetReturnAnchor) closed.copy(page = 0, selectorIndex = 0, selectorOffset = 0, focusedItemId = null)
            else closed,
        )
        azReturnRoot = updated.hierarchyRoot
        azReturnSnapshot = completeDraft?.let {
            // The return anchor records the committed result with no draft, so a later cancel can
            // reuse it if the source list is unchanged.
            AzSearchSnapshot(AzSearchQuery(it.query.source, draft, null), it.draftItems, it.draftItems, it.resultCounts)
        }
        return updated
    }

    fun selectAzGroup(old: PlayerUiState, group: AzGroup): PlayerUiState {
        val draft = old.azDraftSteps ?: return old
        val snapshot = old.currentAzSnapshot()
        // Only groups that appear in the current result counts can be chosen, which prevents
        // drilling into an empty group.
        if (group !in (snapshot?.resultCounts ?: emptyMap())) {
            return old
        }
        return old.copy(
            azDraftSteps = draft + group,
            azAutoApplyPending = old.settings.autoSearch,
        )
    }

    fun reportHierarchyViewport(
        old: PlayerUiState,
        action: PlayerUiAction.ReportHierarchyViewport,
    ): PlayerUiState {
        val updated = old.copy(azVisibleCapacity = action.visibleCapacity.coerceAtLeast(0))
        // Since && binds tighter than ||, this returns early when a filter is applied but its
        // result is not ready yet, leaving the auto-entry flag set so a later report can retry, or
        // when no auto entry is pending.
        if (old.azSteps.isNotEmpty() && old.currentAzSnapshot() == null || !old.azAutoEntryPending) {
            return updated
        }
        val entryConsumed = updated.copy(azAutoEntryPending = false)
        return if (
            old.settings.autoSearch &&
            shouldAutoOpenAzSearch(
                itemCount = autoSearchSourceItemCount(old),
                rowHeightPx = action.rowHeightPx,
                rowGapPx = action.rowGapPx,
                viewportHeightPx = action.viewportHeightPx,
            )
        ) {
            openAzSearch(entryConsumed)
        } else {
            entryConsumed
        }
    }

    fun rememberHierarchy(value: PlayerUiState) {
        // Positions are not stored while a search draft is open, because browserPath and azSteps
        // do not yet reflect a committed state.
        if (value.azDraftSteps != null) return
        val root = value.hierarchyRoot ?: return
        if (value.screen != PlayerScreen.HIERARCHY && value.screen != PlayerScreen.ROW_ACTIONS) return
        val snapshot = HierarchyNavigationSnapshot(
            browserPath = value.browserPath,
            page = value.page,
            pageSize = value.pageSize.coerceAtLeast(1),
            selectorIndex = value.selectorIndex,
            selectorOffset = value.selectorOffset,
            focusedItemId = value.focusedItemId,
            azSteps = value.azSteps,
        )
        roots[root] = snapshot
        containers[value.browserPath] = snapshot
    }

    fun repairNavigationMemory(
        oldRoot: BrowserItem,
        newRoot: BrowserItem,
        orders: AzReloadOrders,
    ) {
        // Both maps are computed before either is cleared, so lookups into containers during
        // repair see the old memory.
        val repairedRoots = roots.mapValues { (_, snapshot) ->
            repairNavigationSnapshot(oldRoot, newRoot, snapshot, orders)
        }
        val repairedContainers = containers.values
            .filter { pathNode(newRoot, it.browserPath) != null }
            .map { repairNavigationSnapshot(oldRoot, newRoot, it, orders) }
            .associateBy { it.browserPath }
        roots.clear()
        roots.putAll(repairedRoots)
        containers.clear()
        containers.putAll(repairedContainers)
    }

    /**
     * Repairs a fresh instance and leaves this one untouched; the search return anchor is not
     * carried over.
     */
    fun repairedCopy(
        oldRoot: BrowserItem,
        newRoot: BrowserItem,
        orders: AzReloadOrders,
    ): PlayerNavigationState = PlayerNavigationState().also { copy ->
        copy.replaceMemory(this)
        copy.repairNavigationMemory(oldRoot, newRoot, orders)
    }

    fun replaceMemory(prepared: PlayerNavigationState) {
        roots.clear()
        roots.putAll(prepared.roots)
        containers.clear()
        containers.putAll(prepared.containers)
    }

    private fun repairNavigationSnapshot(
        oldRoot: BrowserItem,
        newRoot: BrowserItem,
        snapshot: HierarchyNavigationSnapshot,
        orders: AzReloadOrders,
    ): HierarchyNavigationSnapshot {
        // Walk up to the deepest path that still exists in the new tree.
        var restoredPath = snapshot.browserPath
        // The first path element is never dropped; for example, [c, a, b] becomes [c, a] if b is
        // gone from the new tree.
        while (restoredPath.size > 1 && pathNode(newRoot, restoredPath) == null) {
            restoredPath = restoredPath.dropLast(1)
        }
        val oldVisible = pathNode(oldRoot, restoredPath)?.children.orEmpty()
        // If even the top-level node is missing, only the first path element is kept and the
        // position is reset.
        val newVisible = pathNode(newRoot, restoredPath)?.children ?: return snapshot.copy(
            browserPath = snapshot.browserPath.take(1),
            page = 0,
            selectorIndex = 0,
            selectorOffset = 0,
            focusedItemId = null,
        )
        val azSteps = if (restoredPath == snapshot.browserPath) {
            snapshot.azSteps
        } else {
            // After walking up, the parent's remembered filter is used, because the snapshot's own
            // steps applied to the deeper list.
            containers[restoredPath]?.azSteps.orEmpty()
        }
        val oldSequence = orders.order(oldVisible, azSteps)
        val newSequence = orders.order(newVisible, azSteps)
        // With the path intact, the anchor is the row at the old selection index. After walking
        // up, it is the id of the child that had been entered, the "b" in the example above, so
        // the selection lands on it.
        val oldAnchor = oldSequence.getOrNull(snapshot.selectorIndex)
            .takeUnless { restoredPath != snapshot.browserPath }
            ?: snapshot.browserPath.getOrNull(restoredPath.size)
        val repairedIndex = reloadAnchorIndex(
            oldOrder = oldSequence,
            newOrder = newSequence,
            desired = oldAnchor,
        )
        // The old focus is kept if it still exists; otherwise focus moves to the row at the
        // repaired index.
        val repairedId = snapshot.focusedItemId
            ?.takeIf { it in newSequence }
            ?: newSequence.getOrNull(repairedIndex)
        // The scroll offset survives only when the same list is shown and its anchor row still
        // exists; otherwise it resets to zero.
        val repairedOffset = snapshot.selectorOffset.takeIf {
            restoredPath == snapshot.browserPath && oldAnchor in newSequence
        } ?: 0
        return snapshot.copy(
            browserPath = restoredPath,
            page = repairedIndex / snapshot.pageSize.coerceAtLeast(1),
            selectorIndex = repairedIndex,
            selectorOffset = repairedOffset,
            focusedItemId = repairedId,
            azSteps = azSteps,
        )
    }

}

/*
 * Navigation helpers for PlayerUiState and the BrowserItem tree. openMain resets browsing state.
 * pathNode walks a list of ids down from a root. reloadAnchorIndex re-finds a position after a
 * list reloads. navigationOrderRequests uses pathNode to resolve every level of the current and
 * snapshotted paths in both the old and projected trees.
 */
/**
 * Only browsing, A–Z and selection fields are cleared; copy keeps every other field, such as root.
 */
internal fun openMain(old: PlayerUiState): PlayerUiState = old.copy(
    screen = PlayerScreen.MAIN,
    browserPath = emptyList(),
    hierarchyRoot = null,
    page = 0,
    selectorIndex = 0,
    selectorOffset = 0,
    azSteps = emptyList(),
    azDraftSteps = null,
    focusedItemId = null,
    azAutoEntryPending = false,
    azAutoApplyPending = false,
)

/**
 * An empty path returns root itself; any id missing from the current node's children makes the
 * whole result null.
 */
internal fun pathNode(root: BrowserItem, path: List<String>): BrowserItem? {
    var node = root
    path.forEach { id ->
        node = rowById(node.children, id) ?: return null
    }
    return node
}

// Falls back to the nearest surviving neighbour of the old anchor, looking forward first.
internal fun reloadAnchorIndex(
    oldOrder: List<String>,
    newOrder: List<String>,
    desired: String?,
): Int {
    if (newOrder.isEmpty()) return 0
    val desiredIndex = newOrder.indexOf(desired)
    // e.g. old [a,b,c,d], new [a,d], desired c: oldIndex is 2, the forward search finds d, so this
    // returns 1.
    if (desiredIndex >= 0) return desiredIndex

    // A desired id absent from oldOrder, or null, starts the forward search at the second old
    // entry, and the backward search is then empty.
    val oldIndex = oldOrder.indexOf(desired).takeIf { it >= 0 } ?: 0
    oldOrder.drop(oldIndex + 1).firstOrNull { it in newOrder }?.let { return newOrder.indexOf(it) }
    oldOrder.take(oldIndex).asReversed().firstOrNull { it in newOrder }?.let { return newOrder.indexOf(it) }
    return 0
}

internal fun navigationOrderRequests(
    old: PlayerUiState,
    projectedRoot: BrowserItem,
    roots: Map<HierarchyRoot, HierarchyNavigationSnapshot>,
    containers: Map<List<String>, HierarchyNavigationSnapshot>,
): List<Pair<List<BrowserItem>, List<AzGroup>>> {
    val snapshots = buildList {
        add(old.browserPath to old.azSteps)
        roots.values.forEach { snapshot -> add(snapshot.browserPath to snapshot.azSteps) }
        containers.values.forEach { snapshot -> add(snapshot.browserPath to snapshot.azSteps) }
    }
    // Every prefix of each path, the full path included, yields its old and projected children.
    return snapshots.flatMap { (path, oldSteps) ->
        (0..path.size).flatMap { count ->
            val parentPath = path.take(count)
            // Only the full path uses its own snapshot's steps; shorter prefixes take steps from
            // containers, or none when absent.
            val steps = if (parentPath == path) oldSteps else containers[parentPath]?.azSteps.orEmpty()
            // A prefix missing from a tree gives an empty children list instead of being skipped.
            val oldParent = pathNode(old.root, parentPath)?.children.orEmpty()
            val projectedParent = pathNode(projectedRoot, parentPath)?.children.orEmpty()
            listOf(
                oldParent to steps,
                projectedParent to steps,
            )
        }
    }
}
