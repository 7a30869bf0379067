/*
 * Groups albums by gathering the snapshot, eligible sources, cancellation and vocabulary into one
 * evidence object, which both grouping and position logic share.
 */
package link.roadio.cuetree

object DefaultAlbumGroupingPolicy : AlbumGroupingPolicy {
    override fun group(input: AlbumGroupingInput): List<OrdinaryAlbumGroup> {
        val evidence = AlbumEvidence(
            input.snapshot,
            input.eligibleSources,
            input.cancellation,
            input.vocabulary
        )
        return AlbumGrouping(evidence, LogicalAlbumPositions(evidence)).groups()
    }
}
