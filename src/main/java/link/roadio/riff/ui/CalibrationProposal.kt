/*
 * Computes starting scales for calibration targets so the first proposal fits on screen whichever
 * way the device is held, plus dpi labels and mode cycling. Each fit function is evaluated twice
 * with width and height swapped and the smaller result kept, then multiplied by initialReduction,
 * so rotating the device yields the same starting scale.
 */
package link.roadio.riff.ui

import kotlin.math.roundToInt

/** UI-free display-density and motion policy for calibration. */
internal object CalibrationProposal {
    /**
     * roundToInt rounds halves up, so 160.5 becomes 161.
     */
    fun roundedDpi(candidatePpiX: Float): Int = candidatePpiX.roundToInt()

    fun dpiLabel(candidatePpiX: Float, candidatePpiY: Float): String =
        "${roundedDpi(candidatePpiX)} x ${roundedDpi(candidatePpiY)} dpi"

    /**
     * Each term divides the available pixels by the reference size in millimetres and multiplies
     * by initialCap; vertical space loses top and bottom padding plus the control and gap bands,
     * all as fractions of the short edge.
     */
    private fun initialFitScale(
        paddingFraction: Float,
        controlHeightFraction: Float,
        gapFraction: Float,
        measureBothAxes: Boolean,
        initialCap: Float,
        referenceWidthMm: Float,
        referenceHeightMm: Float,
        screenWidth: Float,
        screenHeight: Float,
    ): Float {
        // Example: 1080x2400 without measureBothAxes uses only the height term, and the swapped
        // 2400x1080 call uses only the width term; for a square screen only the width term
        // applies, because of >= versus >.
        val shortEdgePx = minOf(screenWidth, screenHeight)
        val sideMarginPx = shortEdgePx * paddingFraction
        return minOf(
            // Unless both axes are measured, only the longer screen axis constrains the scale.
            screenWidth.takeIf { measureBothAxes || it >= screenHeight }?.let { availableWidthPx ->
                (availableWidthPx - sideMarginPx * 2f) * initialCap / referenceWidthMm
            } ?: Float.POSITIVE_INFINITY,
            screenHeight.takeIf { measureBothAxes || it > screenWidth }?.let { availableHeightPx ->
                (
                    availableHeightPx -
                        shortEdgePx * (paddingFraction * 2f + controlHeightFraction + gapFraction)
                    ) * initialCap / referenceHeightMm
            } ?: Float.POSITIVE_INFINITY,
        )
    }

    /** Keeps orientation changes from changing the measured device scale. */
    fun orientationInvariantInitialScale(
        screenWidth: Float,
        screenHeight: Float,
        referenceWidthMm: Float,
        referenceHeightMm: Float,
        measureBothAxes: Boolean,
        paddingFraction: Float,
        controlHeightFraction: Float,
        gapFraction: Float,
        initialCap: Float,
        initialReduction: Float,
    ): Float = minOf(
        initialFitScale(
            paddingFraction,
            controlHeightFraction,
            gapFraction,
            measureBothAxes,
            initialCap,
            referenceWidthMm,
            referenceHeightMm,
            screenWidth,
            screenHeight,
        ),
        initialFitScale(
            paddingFraction,
            controlHeightFraction,
            gapFraction,
            measureBothAxes,
            initialCap,
            referenceWidthMm,
            referenceHeightMm,
            screenHeight,
            screenWidth,
        ),
    ) * initialReduction

    /** A card has one physical long/short edge regardless of which way the device is rotated. */
    fun orientationMatchedCardReference(
        screenWidth: Float,
        screenHeight: Float,
        longEdgeMm: Float,
        shortEdgeMm: Float,
    ): Pair<Float, Float> = if (screenHeight > screenWidth) {
        // Portrait: the card's long edge runs along the screen height.
        shortEdgeMm to longEdgeMm
    } else {
        longEdgeMm to shortEdgeMm
    }

    private fun cardFitScale(
        paddingFraction: Float,
        controlHeightFraction: Float,
        gapFraction: Float,
        longEdgeMm: Float,
        shortEdgeMm: Float,
        initialCap: Float,
        screenWidth: Float,
        screenHeight: Float,
    ): Float {
        // Unlike initialFitScale, both axes always constrain the card, with the reference edges
        // swapped to match the screen orientation.
        val shortEdge = minOf(screenWidth, screenHeight)
        val padding = shortEdge * paddingFraction
        val (referenceWidthMm, referenceHeightMm) = orientationMatchedCardReference(
            screenWidth,
            screenHeight,
            longEdgeMm,
            shortEdgeMm,
        )
        return minOf(
            (screenWidth - padding * 2f) * initialCap / referenceWidthMm,
            (screenHeight - shortEdge * (paddingFraction * 2f + controlHeightFraction + gapFraction)) *
                initialCap / referenceHeightMm,
        )
    }

    /**
     * Example: if the two fits give 12.0 and 10.0 and initialReduction is 0.9, the result is 9.0
     * whichever call produced 10.0.
     */
    fun orientationInvariantCardInitialScale(
        screenWidth: Float,
        screenHeight: Float,
        longEdgeMm: Float,
        shortEdgeMm: Float,
        paddingFraction: Float,
        controlHeightFraction: Float,
        gapFraction: Float,
        initialCap: Float,
        initialReduction: Float,
    ): Float = minOf(
        cardFitScale(
            paddingFraction,
            controlHeightFraction,
            gapFraction,
            longEdgeMm,
            shortEdgeMm,
            initialCap,
            screenWidth,
            screenHeight,
        ),
        cardFitScale(
            paddingFraction,
            controlHeightFraction,
            gapFraction,
            longEdgeMm,
            shortEdgeMm,
            initialCap,
            screenHeight,
            screenWidth,
        ),
    ) * initialReduction

    /**
     * Cycles forward and wraps, so index 2 of 3 gives 0; a zero count or an out-of-range index
     * throws IllegalArgumentException.
     */
    fun nextIndex(currentIndex: Int, itemCount: Int): Int {
        require(itemCount > 0)
        require(currentIndex in 0 until itemCount)
        return (currentIndex + 1) % itemCount
    }
}
