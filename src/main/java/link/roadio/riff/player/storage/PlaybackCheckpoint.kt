/*
 * Saved playback state; only occurrenceId must be given, and the rest default to zero, false or
 * null.
 */
package link.roadio.riff.player.storage

data class PlaybackCheckpoint(
    val occurrenceId: Long?,
    val positionMs: Long = 0L,
    val playWhenReady: Boolean = false,
    val repeat: Boolean = false,
    val shuffle: Boolean = false,
    val chosenBindingId: Long? = null,
)
