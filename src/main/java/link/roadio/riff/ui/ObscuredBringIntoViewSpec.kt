/*
 * Treats the trailing obscuredHeight of the container as unusable, so items brought into view land
 * in the visible remainder.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Shrinks the container by the obscured height before delegating to the default spec.
private class ObscuredBringIntoViewSpec(
    private val defaultBringIntoView: BringIntoViewSpec,
    private val density: Density,
    private val obscuredHeight: Dp,
) : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ): Float {
        val obscuredPx = with(density) { obscuredHeight.toPx() }
        return defaultBringIntoView.calculateScrollDistance(
            offset = offset,
            size = size,
            containerSize = (containerSize - obscuredPx).coerceAtLeast(0f),
        )
    }
}
