/*
 * Pure math for dragging calibration targets: one check for whether a drag has gone far enough to
 * count, and one clamp for the resulting size.
 */
package link.roadio.riff.ui

import kotlin.math.hypot

/** UI-free movement and scale rules for touch calibration. The caller owns touch slop policy. */
internal object CalibrationAdjustment {
    /**
     * Uses straight-line distance, so a drag of 3 px by 4 px reaches a 5 px threshold.
     */
    fun hasReachedActivationDistance(deltaX: Float, deltaY: Float, activationDistancePx: Float): Boolean =
        hypot(deltaX.toDouble(), deltaY.toDouble()).toFloat() >= activationDistancePx

    /**
     * Moves by [deltaPx], clamped between [minimumScale] of [initialPx] and [canvasMaximumPx].
     */
    fun apply(
        currentPx: Float,
        deltaPx: Float,
        initialPx: Float,
        canvasMaximumPx: Float,
        minimumScale: Float,
    ): Float = (currentPx + deltaPx).coerceIn(initialPx * minimumScale, canvasMaximumPx)
}
