/*
 * Converts the row height, row gap and available height from Dp to whole pixels with the given
 * density. It then passes them to an optional callback, together with a capacity that
 * azVisibleCapacity computes from resultAvailable rather than available.
 */
package link.roadio.riff.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal fun reportViewport(
    onViewport: ((rowPx: Int, gapPx: Int, viewportPx: Int, visibleCapacity: Int) -> Unit)?,
    density: Density,
    rowHeight: Dp,
    rowGap: Dp,
    available: Dp,
    resultAvailable: Dp,
) {
    // Nothing is converted or computed when no callback is supplied.
    onViewport?.let {
        with(density) {
            val rowPx = rowHeight.roundToPx()
            val gapPx = rowGap.roundToPx()
            val viewportPx = available.roundToPx()
            val visibleCapacity = azVisibleCapacity(
                rowHeightPx = rowPx,
                rowGapPx = gapPx,
                viewportHeightPx = resultAvailable.roundToPx(),
            )
            onViewport(rowPx, gapPx, viewportPx, visibleCapacity)
        }
    }
}
