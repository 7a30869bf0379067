/*
 * Holds a contents node with its child ids, flags and tags.
 */
package link.roadio.cuegrain

data class TableOfContents(
    val id: String,
    val ordered: Boolean,
    val root: Boolean,
    val children: List<String>,
    val tags: List<Tag> = emptyList()
)
