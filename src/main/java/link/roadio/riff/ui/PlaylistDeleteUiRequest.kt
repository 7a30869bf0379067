/*
 * Identifies a playlist, by id and name, that is to be deleted.
 */
package link.roadio.riff.ui

data class PlaylistDeleteUiRequest(
    val playlistId: Long,
    val name: String,
)
