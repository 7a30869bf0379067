/*
 * Holds an album title and attribute lists for given source indices.
 */
package link.roadio.cuetree

data class ExplicitAlbum(
    val sources: List<Int>,
    val title: String,
    val attributes: Map<String, List<String>>,
)
