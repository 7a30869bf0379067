/*
 * Immutable record of a base, source numbers, title and multi-valued attributes.
 */
package link.roadio.cuetree

data class ChapterExpansion(
    val base: Int,
    val sources: List<Int>,
    val title: String,
    val attributes: Map<String, List<String>>,
)
