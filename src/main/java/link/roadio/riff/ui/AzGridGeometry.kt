/*
 * Splits a row width, minus the gaps, into integer column widths that sum exactly to the available
 * width.
 */
package link.roadio.riff.ui

internal fun azColumnWidths(rowWidthPx: Int, columns: Int, gapPx: Int): IntArray {
    require(columns > 0 && gapPx >= 0)
    val occupiedGap = gapPx.toLong() * (columns - 1)
    val availableWidth = rowWidthPx.toLong() - occupiedGap
    require(availableWidth >= 0)
    return IntArray(columns) { index ->
        (azColumnWidthsEdge(availableWidth, columns, index + 1) -
            azColumnWidthsEdge(availableWidth, columns, index)).toInt()
    }
}

/**
 * Rounded cumulative edges: 10px across 3 columns gives edges 0, 3, 7, 10, so the widths are 3, 4,
 * 3.
 */
private fun azColumnWidthsEdge(availableWidth: Long, columns: Int, column: Int): Long =
    (availableWidth * column + columns / 2) / columns
