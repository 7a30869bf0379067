/*
 * Navigation helpers for PlayerUiState and the BrowserItem tree. openMain resets browsing state.
 * pathNode walks a list of ids down from a root. reloadAnchorIndex re-finds a position after a
 * list reloads. navigationOrderRequests uses pathNode to resolve every level of the current and
 * snapshotted paths in both the old and projected trees.
 */
package link.roadio.riff.ui

/**
 * Only browsing, A–Z and selection fields are cleared; copy keeps every other field, such as root.
 */
internal fun PlayerUiState.openMain(): PlayerUiState = copy(
    screen = PlayerScreen.MAIN,
    browserPath = emptyList(),
    disc = null,
    trackCount = 0,
    matchCount = 0,
    azStep = 0,
    azSteps = emptyList(),
    jumpBuffer = "",
    lastJumpKey = null,
    expandedId = null,
    visibleIds = null,
    pendingMatchWindow = false,
    pendingSelectionId = null,
    shiftAnchorId = null,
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
