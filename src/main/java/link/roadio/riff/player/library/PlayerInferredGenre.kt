/*
 * Holds one inferred genre candidate for a media item, together with its confidence.
 */
package link.roadio.riff.player.library

internal data class PlayerInferredGenre(
    val genreId: Long,
    val confidence: Float,
)
