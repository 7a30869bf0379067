/*
 * Bundles the snapshot, eligible source indices, cancellation and vocabulary for one grouping run.
 */
package link.roadio.cuetree

data class AlbumGroupingInput(
    val snapshot: Snapshot,
    val eligibleSources: List<Int>,
    val cancellation: Cancellation,
    val vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
)
