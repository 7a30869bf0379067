/*
 * Exercises the arousal–valence selection code without Android: a heatmap built from queue
 * candidates and their features, a seeded weighted queue draw, rasterizing the heatmap to ARGB
 * pixels, axis fitting, cell and alpha-level mapping, screen placement and the scoring terms for
 * preference and play history. Candidates are made from feature points so each test sets position,
 * playability and ban state directly.
 */
package link.roadio.riff.player.core

import kotlin.random.Random
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiAxisRange
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.core.selection.AiHeatmap
import link.roadio.riff.player.core.selection.AiHeatmapBuilder
import link.roadio.riff.player.core.selection.AiHeatmapRenderStyle
import link.roadio.riff.player.core.selection.AiHistoryCount
import link.roadio.riff.player.core.selection.AiPreference
import link.roadio.riff.player.core.selection.AiPteBand
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiQueueGenerator
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.core.selection.aiHeatmapAlphaIndex
import link.roadio.riff.player.core.selection.aiHeatmapCell
import link.roadio.riff.player.core.selection.aiSmptePlacement
import link.roadio.riff.player.core.selection.fittedAiAxisRange
import link.roadio.riff.player.core.selection.rasterizeAiHeatmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AiSelectionTest {
    /**
     * Both halves of the MediaId are n, so mediaId.high gives back n; the queue check below uses
     * that to pick out lively tracks 13..24.
     */
    private fun point(n: Long, arousal: Float, valence: Float) = AiFeaturePoint(MediaId(n, n), arousal, valence)

    private fun candidate(point: AiFeaturePoint, playable: Boolean = true, banned: Boolean = false) = AiQueueCandidate(
        point.mediaId, point.mediaId.high, playable, banned,
        arousal = point.arousal, arousalConfidence = point.arousalConfidence,
        valence = point.valence, valenceConfidence = point.valenceConfidence,
    )

    @Test
    fun heatmapAndQueueComeFromAnalysisFeatures() {
        // Twelve calm, sad tracks and twelve excited, happy ones, plus one banned and one unplayable.
        val calm = (1L..12L).map { point(it, -0.8f, -0.7f) }
        val lively = (13L..24L).map { point(it, 0.9f, 0.8f) }
        val banned = point(25, 0.9f, 0.8f)
        val missing = point(26, 0.9f, 0.8f)
        val features = (calm + lively + banned + missing).associateBy { it.mediaId }
        val candidates = (calm + lively).map { candidate(it) } + candidate(banned, banned = true) + candidate(missing, playable = false)

        val heatmap = AiHeatmapBuilder.build(candidates, features, 4, 4)
        // candidateCount takes valence first, then arousal; the banned and unplayable candidates
        // are left out, so the sixteen cells total 24 of the 26.
        assertEquals(12, heatmap.candidateCount(-0.7f, -0.8f))
        assertEquals(12, heatmap.candidateCount(0.8f, 0.9f))
        assertEquals(24, (0 until 4).sumOf { v -> (0 until 4).sumOf { a -> heatmap.candidateCount(v, a) } })

        // Random(7) fixes the draw; the target point is the lively cluster's.
        val queue = AiQueueGenerator({ candidates }, Random(7)).generate(10, emptySet(), 0.9f, 0.8f)
        assertEquals(10, queue.size)
        assertEquals(10, queue.map { it.mediaId }.distinct().size)
        assertTrue(queue.none { it.effectivelyBanned || !it.playable })
        // Closeness to the chosen point dominates the draw.
        assertTrue(queue.count { it.mediaId.high in 13L..24L } >= 8)

        // Twelve candidates fall in alpha level 2; each 4x4-pixel cell leaves its corners clear.
        val raster = rasterizeAiHeatmap(heatmap, 16, 16, false, AiHeatmapRenderStyle(0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, listOf(0, 40, 80, 120, 160, 200, 240)))
        assertEquals(24, raster.pixels.count { it ushr 24 == 80 })
        assertEquals(0, raster.pixels.count { it ushr 24 !in setOf(0, 80) })
    }

    @Test
    fun axesCellsAndAlphaLevels() {
        assertEquals(AiAxisRange.FULL, fittedAiAxisRange(emptyList(), 0.5f))
        // A narrow spread is padded to a 0.11 window that still reaches the selection, then moved inside [-1, 1].
        val narrow = fittedAiAxisRange(listOf(0.98f), 1f)
        assertEquals(1f, narrow.maximum, 1e-6f)
        assertEquals(0.89f, narrow.minimum, 1e-5f)
        assertEquals(31, aiHeatmapCell(1f, 32))
        assertEquals(0, aiHeatmapCell(-1f, 32))
        // The range -0.5..1 split into four cells makes each 0.375 wide; 0 lies 0.5 above the
        // minimum, 1.33 cells in, so cell 1.
        assertEquals(1, aiHeatmapCell(0f, 4, AiAxisRange(-0.5f, 1f)))
        // One to eight candidates share index 1 and nine starts index 2; the twelve per cell above
        // therefore land at level 2, alpha 80.
        assertEquals(listOf(0, 1, 1, 2, 3, 6), listOf(0, 1, 8, 9, 17, 129).map(::aiHeatmapAlphaIndex))
        assertThrows(IllegalArgumentException::class.java) { AiHeatmap.empty(0, 4) }
        assertThrows(IllegalArgumentException::class.java) { AiHeatmap.empty(4, 129) }
        // On 1920x1200 the placement is 1600 wide starting at 160, leaving 160 on each side.
        val placement = aiSmptePlacement(1920f, 1200f)
        assertEquals(160f, placement.left, 0f)
        assertEquals(1600f, placement.width, 0f)
    }

    @Test
    fun queueRequestsAndPreferenceTerms() {
        val points = (1L..20L).map { point(it, 0f, 0f) }
        val generator = AiQueueGenerator({ points.map { candidate(it) } })
        // With twenty candidates a request for 15 is refused, and so is asking for every PTE band
        // at once.
        assertThrows(IllegalArgumentException::class.java) { generator.generate(15, emptySet(), 0f, 0f) }
        assertThrows(IllegalArgumentException::class.java) { generator.generate(10, AiPteBand.entries.toSet(), 0f, 0f) }
        // PTE bands need every band to hold the minimum group; without PTE values nothing qualifies.
        assertTrue(generator.generate(10, setOf(AiPteBand.FAST), 0f, 0f).isEmpty())
        assertFalse(AiQueueGenerator.isPteAvailable(points.map { candidate(it) }, AiSelectionModelConfig()))

        val base = candidate(points[0])
        val all = points.map { candidate(it) }
        // History generation 3 matches the AiHistoryCount(3, 2) given to the played candidate
        // below.
        val scorer = AiQueueGenerator({ all }, currentHistoryGeneration = 3)
        val neutral = scorer.scoreForTest(base, all, emptySet(), 0f, 0f)
        val liked = base.copy(trackPreference = AiPreference.LIKED)
        // Each score is taken with the changed candidate swapped into the list; a LIKED preference
        // puts the score exactly 1.0 below neutral, and play history in the current generation
        // raises it.
        assertEquals(neutral - 1.0, scorer.scoreForTest(liked, all - base + liked, emptySet(), 0f, 0f), 1e-9)
        val played = base.copy(playHistory = listOf(AiHistoryCount(3, 2)))
        assertTrue(scorer.scoreForTest(played, all - base + played, emptySet(), 0f, 0f) > neutral)
    }
}
