/*
 * Two kinds of playlist: MUSIC and BOOK.
 */
package link.roadio.riff.player.storage

enum class PlaylistKind {
	MUSIC,
	BOOK,
}
