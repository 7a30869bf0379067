package link.roadio.riff.ui

import kotlin.math.roundToInt

/**
 * Fits square grid tiles into a viewport by doing the arithmetic in rounded whole pixels and
 * converting the result back to dp.
 */
internal object MainGridGeometry {
    private const val MIN_TILE_DP = 128f

    fun tileSideDp(
        viewportWidthDp: Float,
        viewportHeightDp: Float,
        columnCount: Int,
        rowCount: Int,
        requestedTileDp: Float,
        gapDp: Float,
        density: Float = 1f,
    ): Float {
        require(density.isFinite() && density > 0f)
        // Example: width 1000dp, density 2, 3 columns, 8dp gap gives (2000−32)/3=656px. A 400dp
        // request (800px) shrinks to 656px, or 328dp, unless the height budget is lower. The 128dp
        // floor wins even if tiles then overflow.
        val gap = (gapDp * density).roundToInt()
        val widthBudget = ((viewportWidthDp * density).roundToInt() - gap * (columnCount - 1)) / columnCount
        val heightBudget = ((viewportHeightDp * density).roundToInt() - gap * (rowCount - 1)) / rowCount
        val requested = (requestedTileDp * density).roundToInt()
        val minimum = (MIN_TILE_DP * density).roundToInt()
        return minOf(requested, minOf(widthBudget, heightBudget)).coerceAtLeast(minimum) / density
    }
}
