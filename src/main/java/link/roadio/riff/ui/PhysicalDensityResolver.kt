/*
 * Picks a display density factor in order of priority: calibrated settings first, then the window
 * size, then the reported density, then 1.
 */
package link.roadio.riff.ui

import kotlin.math.hypot

internal object PhysicalDensityResolver {
    private const val DP_PER_INCH = 160f
    private const val AUTO_DIAGONAL_INCHES = 9f
    private const val CARD_COMFORT_SCALE = 7f / 9f

    fun resolve(
        settings: PlayerSettingsUiState,
        screenWidthPx: Int,
        screenHeightPx: Int,
        reportedDensity: Float,
    ): Float {
        val explicitDensity = when (settings.diagonal) {
            DiagonalChoice.DIAGONAL -> settings.calibrationPpiX?.let { it / DP_PER_INCH }
            // CARD scales the calibrated ppi by 7/9, so 360 ppi gives 360 / 160 * 7/9 = 1.75.
            DiagonalChoice.CARD -> settings.calibrationPpiX?.let { it / DP_PER_INCH * CARD_COMFORT_SCALE }
            DiagonalChoice.AUTO -> null
        }
        val screenDensity = if (screenWidthPx > 0 && screenHeightPx > 0) {
            // Assumes a 9-inch diagonal, so 1920 by 1080 px gives about 2203 px, about 244.8 ppi
            // and a density of about 1.53.
            diagonalPpi(screenWidthPx, screenHeightPx, AUTO_DIAGONAL_INCHES) / DP_PER_INCH
        } else {
            null
        }
        return explicitDensity.validDensity()
            ?: screenDensity.validDensity()
            ?: reportedDensity.validDensity()
            ?: 1f
    }

    /**
     * Rejects null, NaN, infinite, zero and negative values so that the next fallback applies.
     */
    private fun Float?.validDensity(): Float? = this?.takeIf { it.isFinite() && it > 0f }

    internal fun diagonalPpi(screenWidthPx: Int, screenHeightPx: Int, diagonalInches: Float): Float =
        hypot(screenWidthPx.toFloat(), screenHeightPx.toFloat()) / diagonalInches
}
