/*
 * Holds one A–Z search result; hasActionTier defaults to whether any source row key is
 * action-tier.
 */
package link.roadio.riff.ui

class AzSearchSnapshot(
    val query: AzSearchQuery,
    val visibleItems: List<BrowserItem>,
    val draftItems: List<BrowserItem>,
    val resultCounts: Map<AzGroup, Int>,
    val hasActionTier: Boolean = query.source.indices.any { index -> query.source.rowKey(index).actionTier },
)
