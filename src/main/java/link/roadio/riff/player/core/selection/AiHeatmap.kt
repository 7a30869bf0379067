/*
 * Holds a fixed grid of candidate counts over valence and arousal, where each axis covers its own
 * AiAxisRange and the counts are kept in one flat array. A cell can be read by grid index or by
 * mapping valence and arousal values through the stored ranges. The constructor is private, so
 * instances come only from empty, which has every cell zero, or from fromCounts, which copies the
 * given array.
 */
package link.roadio.riff.player.core.selection

class AiHeatmap private constructor(
    val valenceCells: Int,
    val arousalCells: Int,
    val valenceRange: AiAxisRange,
    val arousalRange: AiAxisRange,
    private val candidateCounts: IntArray
) {
    init {
        validateAiHeatmapCells(valenceCells)
        validateAiHeatmapCells(arousalCells)
        // The flat array must hold exactly one count per cell, and no count may be negative.
        require(candidateCounts.size == valenceCells * arousalCells)
        candidateCounts.forEach { count -> require(count >= 0) }
    }

    fun candidateCount(valenceCell: Int, arousalCell: Int): Int {
        require(valenceCell in 0 until valenceCells)
        require(arousalCell in 0 until arousalCells)
        // Row-major layout with one row per arousal cell: with 32 valence cells, arousalCell 2 and
        // valenceCell 5 read index 2*32+5 = 69.
        return candidateCounts[(arousalCell * valenceCells) + valenceCell]
    }

    /**
     * Uses this heatmap's own ranges, so a value lands in the same cell it was counted in when the
     * heatmap was built.
     */
    fun candidateCount(valence: Float, arousal: Float): Int = candidateCount(
        valenceCell = aiHeatmapCell(valence, valenceCells, valenceRange),
        arousalCell = aiHeatmapCell(arousal, arousalCells, arousalRange)
    )

    companion object {
        fun empty(valenceCells: Int = 32, arousalCells: Int = 32): AiHeatmap {
            // Cell counts are checked before they size the IntArray below.
            validateAiHeatmapCells(valenceCells)
            validateAiHeatmapCells(arousalCells)
            return AiHeatmap(
                valenceCells = valenceCells,
                arousalCells = arousalCells,
                valenceRange = AiAxisRange.FULL,
                arousalRange = AiAxisRange.FULL,
                candidateCounts = IntArray(valenceCells * arousalCells)
            )
        }

        internal fun fromCounts(
            valenceCells: Int,
            arousalCells: Int,
            counts: IntArray,
            valenceRange: AiAxisRange = AiAxisRange.FULL,
            arousalRange: AiAxisRange = AiAxisRange.FULL
        ): AiHeatmap {
            validateAiHeatmapCells(valenceCells)
            validateAiHeatmapCells(arousalCells)
            require(counts.size == valenceCells * arousalCells)
            // Copying means later writes to the caller's array cannot change this heatmap.
            return AiHeatmap(valenceCells, arousalCells, valenceRange, arousalRange, counts.copyOf())
        }
    }
}
