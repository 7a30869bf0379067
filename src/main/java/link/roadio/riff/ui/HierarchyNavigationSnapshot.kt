package link.roadio.riff.ui

/**
 * Selector/page position for one hierarchy frame. The focused item id lets the
 * restored focus follow the item even if the visible page shifted.
 */
data class HierarchyNavigationSnapshot(
    val browserPath: List<String>,
    val page: Int,
    val pageSize: Int,
    val selectorIndex: Int,
    val selectorOffset: Int,
    val focusedItemId: String?,
    val azSteps: List<AzGroup>,
)
