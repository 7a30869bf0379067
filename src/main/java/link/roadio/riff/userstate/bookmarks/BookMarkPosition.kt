/*
 * Bookmark location given as an item ordinal plus a microsecond offset within that item.
 */
package link.roadio.riff.userstate.bookmarks

data class BookMarkPosition(val ordinal: Int, val positionUs: Long)
