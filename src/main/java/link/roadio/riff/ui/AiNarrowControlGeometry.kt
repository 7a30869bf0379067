/*
 * Narrow control split sizes in dp, produced by aiNarrowControlGeometry.
 */
package link.roadio.riff.ui

data class AiNarrowControlGeometry(
    val choicesWidthDp: Float,
    val playWidthDp: Float,
    val choiceWidthDp: Float,
    val choiceHeightDp: Float,
)
