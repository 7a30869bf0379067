/*
 * Records one committed period's length in milliseconds and the completed delta for each unit.
 */
package link.roadio.riff.indexer.core.pipeline

data class PipelineProgressPeriod(val elapsedMillis: Long, val completed: Map<PipelineProgressUnit, Long>)
