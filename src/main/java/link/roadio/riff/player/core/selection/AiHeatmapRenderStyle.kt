/*
 * Holds four corner colours and a seven-entry alpha table indexed by aiHeatmapAlphaIndex; the list
 * is copied, so later changes to the caller's list have no effect.
 */
package link.roadio.riff.player.core.selection

class AiHeatmapRenderStyle(
    val topRight: Int,
    val bottomRight: Int,
    val bottomLeft: Int,
    val topLeft: Int,
    alphaMap: List<Int>,
) {
    val alphaMap = alphaMap.toList()

    init {
        require(this.alphaMap.size == AI_HEATMAP_ALPHA_LEVELS)
        require(this.alphaMap.all { alpha -> alpha in 0..255 })
    }

    fun alphaForCandidateCount(count: Int): Int {
        return alphaMap[aiHeatmapAlphaIndex(count)]
    }
}
