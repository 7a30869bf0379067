/*
 * Immutable value holding Int sources, a title and multi-valued attributes.
 */
package link.roadio.cuetree

data class OrdinaryAlbumGroup(
    val sources: List<Int>,
    val title: String,
    val attributes: Map<String, List<String>>,
)
