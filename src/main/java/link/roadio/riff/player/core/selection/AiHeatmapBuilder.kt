/*
 * Counts candidates into a valence-arousal grid. Only playable, non-banned items with features are
 * counted, and each media id is counted once. Each axis range is fitted to the kept points and the
 * current selection.
 */
package link.roadio.riff.player.core.selection

import link.roadio.riff.indexer.core.media.MediaId

object AiHeatmapBuilder {
    fun build(
        candidates: List<AiQueueCandidate>,
        featuresByMediaId: Map<MediaId, AiFeaturePoint>,
        valenceCells: Int,
        arousalCells: Int,
        selectionArousal: Float = 0f,
        selectionValence: Float = 0f
    ): AiHeatmap {
        validateAiHeatmapCells(valenceCells)
        validateAiHeatmapCells(arousalCells)
        require(selectionArousal.isFinite() && selectionArousal in -1f..1f)
        require(selectionValence.isFinite() && selectionValence in -1f..1f)
        val playableIds = HashSet<MediaId>(candidates.size)
        val points = candidates.mapNotNull { candidate ->
            candidate.takeIf { item ->
                item.playable && !item.effectivelyBanned && playableIds.add(item.mediaId)
            }?.let { featuresByMediaId[it.mediaId] }
        }
        // The ranges come from the kept points only, so excluded candidates do not widen the grid.
        val valenceRange = fittedAiAxisRange(points.map { it.valence }, selectionValence)
        val arousalRange = fittedAiAxisRange(points.map { it.arousal }, selectionArousal)
        val counts = IntArray(valenceCells * arousalCells)
        points.forEach { point ->
            val valenceCell = aiHeatmapCell(point.valence, valenceCells, valenceRange)
            val arousalCell = aiHeatmapCell(point.arousal, arousalCells, arousalRange)
            // This uses the same row-major index as AiHeatmap.candidateCount, so lookups agree
            // with the counts.
            counts[(arousalCell * valenceCells) + valenceCell] += 1
        }
        return AiHeatmap.fromCounts(valenceCells, arousalCells, counts, valenceRange, arousalRange)
    }
}
