/*
 * Converts between canvas positions and arousal/valence points. Valence runs along x and is
 * mirrored in right-to-left layouts. Arousal runs along y, with the highest value at the top edge.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.selection.AiAxisRange

data class AiPoint(val arousal: Float, val valence: Float)

/** A position on the heatmap canvas, in pixels from its top-left corner. */
data class AiCanvasPoint(val x: Float, val y: Float)

fun aiPointFromCanvas(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    rtl: Boolean,
    arousalRange: AiAxisRange = AiAxisRange.FULL,
    valenceRange: AiAxisRange = AiAxisRange.FULL,
): AiPoint {
    require(width > 0f && height > 0f)
    /**
     * Touches outside the canvas are clamped to the nearest edge before mapping into the axis
     * range.
     */
    val columnFraction = (x / width).coerceIn(0f, 1f)
    val valenceFraction = if (rtl) 1f - columnFraction else columnFraction
    /**
     * Y grows downward, so the fraction is flipped below: y of 0 passes 1 to valueAt, and y equal
     * to height passes 0.
     */
    val arousalFraction = (y / height).coerceIn(0f, 1f)
    return AiPoint(
        arousalRange.valueAt(1f - arousalFraction),
        valenceRange.valueAt(valenceFraction),
    )
}

fun aiPointToCanvas(
    point: AiPoint,
    width: Float,
    height: Float,
    rtl: Boolean,
    arousalRange: AiAxisRange = AiAxisRange.FULL,
    valenceRange: AiAxisRange = AiAxisRange.FULL,
): AiCanvasPoint {
    require(width > 0f && height > 0f)
    val valenceFraction = valenceRange.fraction(point.valence)
    val columnFraction = if (rtl) 1f - valenceFraction else valenceFraction
    // Inverse of aiPointFromCanvas: each value becomes a fraction again, and arousal is flipped so
    // higher values sit nearer the top.
    return AiCanvasPoint(width * columnFraction, height * (1f - arousalRange.fraction(point.arousal)))
}
