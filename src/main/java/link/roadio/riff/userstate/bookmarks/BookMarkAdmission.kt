/*
 * Result of a bookmark spacing check: allowed, too close, or unknown distance.
 */
package link.roadio.riff.userstate.bookmarks

enum class BookMarkAdmission { ALLOWED, TOO_CLOSE, UNKNOWN_DISTANCE }
