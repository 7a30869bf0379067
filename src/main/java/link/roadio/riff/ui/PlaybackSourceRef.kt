/*
 * Immutable value holding two binding ids, segments and optional begin/end bounds.
 */
package link.roadio.riff.ui

data class PlaybackSourceRef(
    val bindingId: Long,
    val rootBindingId: Long,
    val segments: List<PlaybackSourceSegment>,
    val beginUs: Long? = null,
    val endUs: Long? = null,
)
