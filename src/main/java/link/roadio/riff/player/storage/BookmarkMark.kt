/*
 * One labelled mark at a position in microseconds, with an id and an ordinal.
 */
package link.roadio.riff.player.storage

data class BookmarkMark(
    val markId: Long,
    val ordinal: Int,
    val positionUs: Long,
    val label: String,
)
