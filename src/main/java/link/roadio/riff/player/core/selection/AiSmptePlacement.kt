package link.roadio.riff.player.core.selection

/**
 * Bounding rectangle of the SMPTE element, given by its left and top position and its size.
 */
data class AiSmptePlacement(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
