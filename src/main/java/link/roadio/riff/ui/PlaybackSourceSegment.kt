/*
 * Immutable pair of a display name and MIME type for one segment.
 */
package link.roadio.riff.ui

data class PlaybackSourceSegment(
    val displayName: String,
    val mimeType: String,
)
