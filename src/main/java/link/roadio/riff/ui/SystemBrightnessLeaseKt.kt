/*
 * Enables the brightness workaround only when configured and not in AAOS mode, and scales a
 * brightness by a percentage, e.g. 200 at 50f gives 100f.
 */
@file:JvmName("SystemBrightnessLeaseKt")

package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.ApplicationMode

fun systemBrightnessWorkaroundEnabled(
    configured: Boolean,
    mode: ApplicationMode
): Boolean = configured && mode != ApplicationMode.AAOS

fun relativeDimBrightness(systemBrightness: Int, percent: Float): Float =
    systemBrightness * percent / 100f
