/*
 * A contract that turns one grouping input into a list of ordinary album groups.
 */
package link.roadio.cuetree

interface AlbumGroupingPolicy {
    fun group(input: AlbumGroupingInput): List<OrdinaryAlbumGroup>
}
