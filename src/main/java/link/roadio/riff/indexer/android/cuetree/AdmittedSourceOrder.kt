/*
 * Orders pairs of snapshot node indices so that pairs the acquisition guard reports as ISOLATED
 * sort before all others. A pair's second index names the node, which is matched to an admitted
 * source by its parent id and name; its first index names the node whose span is handed to the
 * guard.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.AcquisitionMode
import link.roadio.cuetree.MediaId
import link.roadio.cuetree.Snapshot
import link.roadio.riff.indexer.core.model.SourceMedia

internal class AdmittedSourceOrder(
    private val snapshot: Snapshot,
    private val admittedSources: Map<Pair<MediaId?, String>, SourceMedia>,
    private val acquisitionGuard: AndroidScanAcquisitionGuard?,
) : Comparator<Pair<Int, Int>> {
    /**
     * A pair counts as isolated only when its node is admitted, a guard exists and the guard
     * returns ISOLATED. A missing source or guard gives false. Negating the flags puts isolated
     * pairs first: compareValues(false, true) is negative. Two isolated or two non-isolated pairs
     * compare as 0.
     */
    override fun compare(first: Pair<Int, Int>, second: Pair<Int, Int>): Int {
        val firstNode = snapshot.nodes[first.second]
        val firstSource = admittedSources[firstNode.parentId to firstNode.name]
        val firstIsolated = firstSource?.let {
            acquisitionGuard?.modeForL2(
                firstNode,
                it.locator,
                snapshot.nodes[first.first].span,
            ) == AcquisitionMode.ISOLATED
        } ?: false
        val secondNode = snapshot.nodes[second.second]
        val secondSource = admittedSources[secondNode.parentId to secondNode.name]
        val secondIsolated = secondSource?.let {
            acquisitionGuard?.modeForL2(
                secondNode,
                it.locator,
                snapshot.nodes[second.first].span,
            ) == AcquisitionMode.ISOLATED
        } ?: false
        // Isolated acquisitions are ordered before all others.
        return compareValues(!firstIsolated, !secondIsolated)
    }
}
