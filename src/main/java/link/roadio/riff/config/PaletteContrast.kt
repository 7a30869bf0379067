/*
 * Checks that a skin palette keeps readable contrast and throws IllegalArgumentException through
 * require at the first failure. Each content color is measured against every surface it can sit
 * on, including surfaces blended at panel alpha. Colors are checked as given and again after the
 * A-Z RGB subtraction, at 7:1 for primary and fragment text and 4.5:1 for the other roles. Night
 * palettes must also keep content lighter than each surface, and every content color is tested
 * against a black or white halo. The helpers implement sRGB relative luminance, the contrast
 * ratio, opaque alpha blending and per-channel subtraction.
 */
package link.roadio.riff.config

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

fun validatePaletteContrast(value: (String) -> Any?, night: Boolean) {
    val screen = color(value, "screenBackground")
    val surfaces = listOf(
        screen,
        color(value, "rowSurface"),
        color(value, "rowSurfaceNowPlaying"),
        color(value, "controlPlate")
    )
    // With panelAlpha 230 the fill is 230/255 ≈ 0.902. rowSurface and rowSurfaceNowPlaying blended
    // over the screen at that fraction are added next to the opaque surfaces, so both forms get
    // checked.
    val fill = (value("shape.panelAlpha") as Number).toDouble() / 255.0
    val underlying = surfaces + listOf("rowSurface", "rowSurfaceNowPlaying").map {
        compositeColor(color(value, it), screen, fill)
    }
    val roles = listOf(
        "textSecondaryColor",
        "textSuppressedColor",
        "iconInactive",
        "accentActive",
        "focusRingColor",
        "nowPlayingBorderColor",
        "positive",
        "error"
    )
    val selectedSurface = compositeColor(
        color(value, "accentCircle"),
        screen,
        (value("colors.circleFillActiveAlpha") as Number).toDouble()
    )
    val subtraction = (value("behavior.azRgbSubtract") as Number).toInt()
    // distinct collapses the list to [0] when azRgbSubtract is 0, so the pass then runs only once,
    // with an empty suffix.
    listOf(0, subtraction).distinct().forEach { subtractionValue ->
        val background = underlying.map { it.adjusted(subtractionValue) }
        val suffix = if (subtractionValue == 0) "" else " after A-Z RGB subtraction"
        background.requireContrast(value, subtractionValue, suffix, "textPrimaryColor", 7.0)
        background.requireContrast(value, subtractionValue, suffix, "fragmentTitleColor", 7.0)
        roles.forEach { background.requireContrast(value, subtractionValue, suffix, it, 4.5) }
        require(
            colorContrast(
                color(value, "textPrimaryColor").adjusted(subtractionValue),
                selectedSurface.adjusted(subtractionValue)
            ) >= 7.0
        ) { "Insufficient selected-text contrast$suffix" }
        require(
            colorContrast(
                color(value, "accentActive").adjusted(subtractionValue),
                selectedSurface.adjusted(subtractionValue)
            ) >= 4.5
        ) { "Insufficient selected-icon contrast$suffix" }
        if (night) {
            // At night every content color has to be lighter than each surface it can sit on.
            (listOf("textPrimaryColor", "fragmentTitleColor") + roles).forEach { role ->
                require(
                    background.all {
                        // The comparison is strict, so a content color with the same luminance as
                        // a surface fails.
                        relativeLuminance(color(value, role).adjusted(subtractionValue)) > relativeLuminance(it)
                    }
                ) { "Night content must be lighter than its surface$suffix" }
            }
        }
    }
    // The halo check uses only the unadjusted colors, against pure black at night and pure white
    // by day.
    val halo = if (night) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    (listOf("textPrimaryColor", "fragmentTitleColor") + roles).forEach {
        require(colorContrast(color(value, it), halo) >= 4.5) {
            "Insufficient $it halo contrast"
        }
    }
}

private fun color(value: (String) -> Any?, role: String): Int {
    val parsed = parseColor(value("colors.$role") as String)
    // Only fully opaque colors pass, because the top byte must be 0xFF.
    require(parsed ushr 24 == 255)
    return parsed
}

private fun Int.adjusted(subtraction: Int): Int = subtractRgb(this, subtraction)

private fun List<Int>.requireContrast(
    value: (String) -> Any?,
    subtraction: Int,
    suffix: String,
    role: String,
    minimum: Double
) {
    require(
        all { colorContrast(color(value, role).adjusted(subtraction), it) >= minimum }
    ) { "Insufficient $role contrast$suffix" }
}

/**
 * Each channel stops at 0, so 0x10 minus 32 gives 0 and never borrows from the next channel.
 * subtractRgb keeps the alpha byte unchanged.
 */
private fun subtractRgbChannel(color: Int, subtraction: Int, shift: Int) =
    (((color ushr shift) and 0xFF) - subtraction).coerceAtLeast(0) shl shift

fun subtractRgb(color: Int, amount: Int): Int =
    (color and 0xFF000000.toInt()) or
        subtractRgbChannel(color, amount, 16) or
        subtractRgbChannel(color, amount, 8) or
        subtractRgbChannel(color, amount, 0)

private fun compositeColorChannel(
    foreground: Int,
    foregroundAlphaFraction: Double,
    background: Int,
    shift: Int
): Int {
    // Example: the day rowSurface channel 0xE1 = 225 over the screen channel 0xEE = 238 at 0.902
    // gives 225·0.902 + 238·0.098 ≈ 226.3, which rounds to 226.
    val blended = ((foreground ushr shift) and 0xFF) * foregroundAlphaFraction +
        ((background ushr shift) and 0xFF) * (1.0 - foregroundAlphaFraction)
    return blended.roundToInt() shl shift
}

/**
 * The result is always opaque, whatever the alpha bytes of the inputs.
 */
fun compositeColor(
    foreground: Int,
    background: Int,
    alpha: Double
): Int =
    0xFF000000.toInt() or
        compositeColorChannel(foreground, alpha, background, 16) or
        compositeColorChannel(foreground, alpha, background, 8) or
        compositeColorChannel(foreground, alpha, background, 0)

// sRGB channel to linear light.
private fun relativeLuminanceLinear(color: Int, shift: Int): Double {
    val channel = ((color ushr shift) and 0xFF) / 255.0
    return if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
}

fun relativeLuminance(color: Int): Double =
    0.2126 * relativeLuminanceLinear(color, 16) +
        0.7152 * relativeLuminanceLinear(color, 8) +
        0.0722 * relativeLuminanceLinear(color, 0)

/**
 * The ratio does not depend on argument order. It runs from 1 for equal luminance up to 21 for
 * white against black, (1 + 0.05) / (0 + 0.05).
 */
fun colorContrast(first: Int, second: Int): Double {
    val firstLuminance = relativeLuminance(first)
    val secondLuminance = relativeLuminance(second)
    return (max(firstLuminance, secondLuminance) + 0.05) / (min(firstLuminance, secondLuminance) + 0.05)
}
