/*
 * Derives a per-second rate from a period's count: 500 over 2,000 ms gives 250.0, and zero elapsed
 * gives 0.0.
 */
package link.roadio.riff.indexer.core.pipeline

data class PipelineProgressRate(val completed: Long, val periodCompleted: Long, val elapsedMillis: Long) {
    val perSecond: Double get() = if (elapsedMillis == 0L) 0.0 else periodCompleted * 1_000.0 / elapsedMillis
}
