/*
 * Bookmark record holding nullable ids, a microsecond position and a label.
 */
package link.roadio.riff.userstate.model

data class BookmarkModel(
    val id: Long? = null,
    val occurrenceId: Long? = null,
    val positionUs: Long = 0,
    val label: String = "",
)
