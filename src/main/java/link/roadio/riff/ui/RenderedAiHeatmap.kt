/*
 * Pairs an AI heatmap with its rendered bitmap and the size, direction and style it was drawn
 * with.
 */
package link.roadio.riff.ui

import androidx.compose.ui.graphics.ImageBitmap
import link.roadio.riff.player.core.selection.AiHeatmap
import link.roadio.riff.player.core.selection.AiHeatmapRenderStyle

internal data class RenderedAiHeatmap(
    val heatmap: AiHeatmap,
    val image: ImageBitmap,
    val width: Int,
    val height: Int,
    val rtl: Boolean,
    val style: AiHeatmapRenderStyle,
)
