/*
 * Chooses the window brightness for the dim setting. It returns BRIGHTNESS_OVERRIDE_NONE, meaning
 * follow the system, unless dimming applies; otherwise it returns relativeDimBrightness of the
 * baseline, scaled from 0..255 to the window's 0..1 range.
 */
package link.roadio.riff.ui

import android.view.WindowManager
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode

fun dimmedWindowBrightness(
    mode: PlayerDimBacklightMode,
    night: Boolean,
    eligible: Boolean,
    idle: Boolean,
    systemBrightness: Int?,
    percent: Float,
): Float {
    val applies =
        when (mode) {
            PlayerDimBacklightMode.OFF -> false
            PlayerDimBacklightMode.DAY -> !night
            PlayerDimBacklightMode.NIGHT -> night
            // AUTO applies both day and night, while DAY with night set to true returns no
            // override.
            PlayerDimBacklightMode.AUTO -> true
        }
    if (!eligible || !idle || !applies) return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    // Only a baseline on the 0..255 scale is dimmed.
    val baseline = systemBrightness?.takeIf { it in 0..255 }
        ?: return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    return relativeDimBrightness(baseline, percent) / 255f
}
