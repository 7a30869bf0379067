/*
 * Pairs a non-negative generation with analysis records and validates the whole set.
 */
package link.roadio.riff.indexer.core.analysis

import link.roadio.cuetree.IdOrder
import link.roadio.cuetree.MediaId

public data class AnalysisSnapshot(
    public val generation: Long,
    public val records: List<AnalysisRecord>,
) {
    public fun validate(): AnalysisSnapshot {
        require(generation >= 0L)
        var previous: MediaId? = null
        records.forEach { record ->
            require(previous == null || IdOrder.compare(previous!!, record.mediaId) < 0)
            record.validate()
            previous = record.mediaId
        }
        return this
    }
}
