/*
 * Stored playlist with its revision and occurrences; kind defaults to MUSIC, titleKey to null and
 * marks to empty.
 */
package link.roadio.riff.player.storage

data class PermanentPlaylist(
    val playlistId: Long,
    val name: String,
    val revisionId: Long,
    val occurrences: List<PlaylistOccurrence>,
    val kind: PlaylistKind = PlaylistKind.MUSIC,
    val titleKey: String? = null,
    val marks: List<BookmarkMark> = emptyList(),
)
