/*
 * Converts the resolved density factor into a dpi value, using the host window's current bounds
 * and the application's reported display density as inputs.
 */
package link.roadio.riff.ui

import android.content.Context
import android.view.WindowManager
import kotlin.math.roundToInt

internal class PhysicalDensityProvider(
    private val applicationContext: Context,
) {
    fun densityDpi(hostContext: Context, settings: PlayerSettingsUiState): Int =
        (resolveDensity(hostContext, settings) * DENSITY_DEFAULT_DPI).roundToInt().coerceAtLeast(1)

    private fun resolveDensity(hostContext: Context, settings: PlayerSettingsUiState): Float {
        val bounds = requireNotNull(hostContext.getSystemService(WindowManager::class.java)).currentWindowMetrics.bounds
        return PhysicalDensityResolver.resolve(
            settings = settings,
            screenWidthPx = bounds.width(),
            screenHeightPx = bounds.height(),
            reportedDensity = applicationContext.resources.displayMetrics.density,
        )
    }

    private companion object {
        const val DENSITY_DEFAULT_DPI = 160f
    }
}
