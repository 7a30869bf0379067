/*
 * Playlist name prompt request; playlistId defaults to null when none is given.
 */
package link.roadio.riff.ui

data class PlaylistNameUiRequest(
    val operation: PlaylistNameOperation,
    val playlistId: Long? = null,
)
