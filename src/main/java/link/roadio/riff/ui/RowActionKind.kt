/*
 * Kinds of action available on a row, from playing to removing a bookmark.
 */
package link.roadio.riff.ui

enum class RowActionKind {
    PLAY,
    ADD_TO_PLAYLIST,
    RENAME,
    DELETE,
    REMOVE_FROM_PLAYLIST,
    REMOVE_BOOKMARK
}
