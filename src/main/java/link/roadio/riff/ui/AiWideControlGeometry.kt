/*
 * Pairs a choice width with a control height, both as dp floats.
 */
package link.roadio.riff.ui

internal data class AiWideControlGeometry(
    val choiceWidthDp: Float,
    val controlHeightDp: Float,
)
