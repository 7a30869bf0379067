/*
 * Pairs a current generation number with a list of playback start counts.
 */
package link.roadio.riff.player.storage

data class AiPlaybackHistorySnapshot(
    val currentGeneration: Long,
    val starts: List<PlaybackStartCount>,
)
