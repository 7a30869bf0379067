/*
 * Selector row with a label and an optional, possibly null, playlist id.
 */
package link.roadio.riff.ui

data class PlaylistSelectorUiItem(
    val playlistId: Long?,
    val label: String,
)
