package link.roadio.riff.player.library

/**
 * Pairs a feature value with its confidence, both as floats.
 */
data class PlayerPteFeature(
    val value: Float,
    val confidence: Float,
)
