/*
 * A plain value pairing a source genre id and label with a confidence score.
 */
package link.roadio.riff.player.library

data class PlayerTopInferredGenre(
    val sourceGenreId: Long,
    val label: String,
    val confidence: Float
)
