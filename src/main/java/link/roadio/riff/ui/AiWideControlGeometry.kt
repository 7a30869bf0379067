/*
 * Pairs a choice width with a control height, both as dp floats.
 */
package link.roadio.riff.ui

data class AiWideControlGeometry(
    val choiceWidthDp: Float,
    val controlHeightDp: Float,
)
