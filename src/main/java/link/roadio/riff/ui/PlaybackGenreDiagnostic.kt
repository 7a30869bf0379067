/*
 * Pairs a genre label with the confidence value given for it.
 */
package link.roadio.riff.ui

data class PlaybackGenreDiagnostic(
    val confidence: Float,
    val label: String,
)
