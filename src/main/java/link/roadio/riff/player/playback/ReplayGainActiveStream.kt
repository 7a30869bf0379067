/*
 * Immutable value pairing a revision and targetRevision with gainQ8.
 */
package link.roadio.riff.player.playback

data class ReplayGainActiveStream(
    val revision: Long, val targetRevision: Long, val gainQ8: Int,
)
