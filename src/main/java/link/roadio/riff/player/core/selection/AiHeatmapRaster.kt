/*
 * Holds a width × height ARGB pixel buffer in row-major order.
 */
package link.roadio.riff.player.core.selection

data class AiHeatmapRaster(
    val width: Int,
    val height: Int,
    val pixels: IntArray,
)
