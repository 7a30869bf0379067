/*
 * Darkens content by subtracting a fixed amount from the red, green and blue channels, leaving
 * alpha alone. The given background is drawn inside the filtered layer, so it is darkened too.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer

@Composable
fun Modifier.selectorAdjustment(enabled: Boolean, background: Color, subtract: Int): Modifier {
    if (!enabled || subtract == 0) return this
    // The matrix is rebuilt only when subtract changes; for example, subtract 20 gives an offset
    // of -20 on each color channel.
    val filter = remember(subtract) {
        val offset = -subtract.toFloat()
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, offset,
                    0f, 1f, 0f, 0f, offset,
                    0f, 0f, 1f, 0f, offset,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }
    // The filtered content is recorded into a layer that carries the colour filter.
    val layer = rememberGraphicsLayer()
    return drawWithCache {
        layer.colorFilter = filter
        onDrawWithContent {
            layer.record { this@onDrawWithContent.drawContent() }
            drawLayer(layer)
        }
    }.background(background)
}
