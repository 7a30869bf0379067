/*
 * Splits a control area into equal cells. The wide layout is a three-by-three grid with two gaps
 * each way. The narrow layout puts a play column beside a block of choices three columns wide and
 * two rows high.
 */
package link.roadio.riff.ui

fun aiWideControlGeometry(widthDp: Float, heightDp: Float, gapDp: Float): AiWideControlGeometry {
    require(widthDp > gapDp * 2f)
    require(heightDp > gapDp * 2f)
    return AiWideControlGeometry((widthDp - gapDp * 2f) / 3f, (heightDp - gapDp * 2f) / 3f)
}

fun aiNarrowControlGeometry(widthDp: Float, heightDp: Float, gapDp: Float): AiNarrowControlGeometry {
    require(widthDp > gapDp)
    require(heightDp > gapDp)
    val content = widthDp - gapDp
    // For width 310 and gap 10: content is 300, play is 100, choices is 200, and each choice
    // column is (200 - 20) / 3 = 60.
    val play = content / 3f
    val choices = content - play
    val columns = (choices - gapDp * 2f) / 3f
    return AiNarrowControlGeometry(choices, play, columns, (heightDp - gapDp) / 2f)
}

fun canUseAiNarrowSplit(
    widthDp: Float,
    heightDp: Float,
    gapDp: Float,
    minimumChoiceDp: Float,
    minimumPlayDp: Float,
): Boolean {
    // Checked before calling aiNarrowControlGeometry, so undersized input returns false instead of
    // failing its require checks.
    if (widthDp <= gapDp || heightDp <= gapDp) return false
    val geometry = aiNarrowControlGeometry(widthDp, heightDp, gapDp)
    return geometry.choiceWidthDp >= minimumChoiceDp &&
        geometry.choiceHeightDp >= minimumChoiceDp &&
        geometry.playWidthDp >= minimumPlayDp &&
        heightDp >= minimumPlayDp
}
