/*
 * Draws a glow and a thin outline ring in one colour around composable content by recording that
 * content into graphics layers and redrawing changed copies of it underneath. The content is
 * recorded first. A padded silhouette tinted to the colour is then recorded from it, and two
 * blurred layers are recorded from that silhouette, each pass reading the layer recorded before
 * it. The padded layers are drawn shifted back into place: the glows first, then the silhouette
 * stamped around a circle, then the unchanged content on top.
 */
package link.roadio.riff.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Surrounds [this] content with a thin outline ring and soft glows in [color].
 *
 * @param color tint for the ring and the glows. null ⇒ the modifier is returned unchanged.
 */
@Composable
fun Modifier.contrastHalo(color: Color?): Modifier {
    if (color == null) return this
    val content = rememberGraphicsLayer() // the original content, drawn unchanged on top
    val mask = rememberGraphicsLayer()    // control content, tinted by SrcIn
    val accent = rememberGraphicsLayer()  // the 24dp soft glow
    val shield = rememberGraphicsLayer()  // the tighter 8dp glow
    return this.drawWithCache {
        val softRadiusPx = 24.dp.toPx()
        val shieldRadiusPx = 8.dp.toPx()
        val outerHaloThicknessPx = 2.dp.toPx()
        // Room around the content so the blur isn't clipped at the layer edge.
        val padding = ceil(3f * softRadiusPx).toInt()
        // At a density of 2, softRadiusPx is 48 and padding is 144, so 100×40 px content gives a
        // 388×328 px layer; ceil keeps a fractional width from losing its last pixel.
        val paddedSize = IntSize(
            ceil(size.width).toInt() + padding * 2,
            ceil(size.height).toInt() + padding * 2,
        )
        // 32 evenly spaced offsets on a circle; the mask is stamped at each to form the outline ring.
        val outerHaloRingOffsetsPx = List(32) { i ->
            val a = i * 2.0 * PI / 32.0
            // At i = 8 the angle is π/2, so the offset is about (0, thickness): 2dp straight down,
            // since y grows downward.
            Offset((cos(a) * outerHaloThicknessPx).toFloat(), (sin(a) * outerHaloThicknessPx).toFloat())
        }
        // SrcIn keeps only the content's alpha and replaces its colours with color, giving a solid
        // silhouette of the content's opaque pixels.
        mask.colorFilter = ColorFilter.tint(color, BlendMode.SrcIn)
        // Decal treats pixels beyond the layer as transparent, so the blur fades out rather than
        // smearing edge pixels; the padding gives it that transparent room.
        accent.renderEffect = BlurEffect(softRadiusPx, softRadiusPx, TileMode.Decal)
        accent.alpha = 0.85f
        shield.renderEffect = BlurEffect(shieldRadiusPx, shieldRadiusPx, TileMode.Decal)
        shield.alpha = 0.95f
        onDrawWithContent {
            // This must be recorded first, because the mask draws this layer and the accent and
            // shield layers draw the mask.
            content.record { this@onDrawWithContent.drawContent() }
            // The content is shifted by the padding so it sits inside the padded mask.
            mask.record(size = paddedSize) {
                translate(padding.toFloat(), padding.toFloat()) {
                    drawLayer(content)
                }
            }
            // Both glows hold the same silhouette; only their own blur radius and alpha differ.
            accent.record(size = paddedSize) { drawLayer(mask) }
            shield.record(size = paddedSize) { drawLayer(mask) }
            // Undo the padding so the padded layers line up with the content.
            translate(-padding.toFloat(), -padding.toFloat()) {
                drawLayer(accent)
                drawLayer(shield)
                drawLayer(mask)
                // The 32 stamps together form a silhouette grown by about 2dp, which shows only as
                // a ring once the content covers its middle.
                for (ringOffset in outerHaloRingOffsetsPx) {
                    translate(ringOffset.x, ringOffset.y) {
                        drawLayer(mask)
                    }
                }
            }
            // Drawing the content last hides the silhouette's interior and leaves the glows and
            // the ring visible around it.
            drawLayer(content) // unchanged source on top
        }
    }
}
