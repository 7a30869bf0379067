/*
 * Keeps the latest cumulative count per unit and a baseline taken at the last commit. sample reads
 * a live rate against the period start, while committed closes the period, returns its deltas and
 * moves the baseline. Every method is synchronized, so counts can be recorded on one thread while
 * another thread samples.
 */
package link.roadio.riff.indexer.core.pipeline

/** Folds cumulative producer/consumer counters into cheap periodic plain-value rates. */
class PipelineProgressRates(
    private val clock: () -> Long,
    startedAt: Long = clock(),
) {
    private val completed = LongArray(PipelineProgressUnit.entries.size)
    private val baseline = LongArray(completed.size)
    private var periodStartedAt = startedAt

    @Synchronized fun record(unit: PipelineProgressUnit, count: Long) {
        // Counts must never fall, but repeating the same total is allowed.
        require(count >= completed[unit.ordinal]) { "Pipeline progress must be cumulative" }
        completed[unit.ordinal] = count
    }

    @Synchronized fun sample(unit: PipelineProgressUnit): PipelineProgressRate = PipelineProgressRate(
        completed = completed[unit.ordinal],
        periodCompleted = completed[unit.ordinal] - baseline[unit.ordinal],
        elapsedMillis = (clock() - periodStartedAt).coerceAtLeast(0L),
    )

    @Synchronized fun committed(at: Long): PipelineProgressPeriod {
        require(at >= periodStartedAt)
        val elapsed = at - periodStartedAt
        val delta = PipelineProgressUnit.entries.associateWith { unit -> completed[unit.ordinal] - baseline[unit.ordinal] }
        // Copying the totals into the baseline makes the next period's deltas start at zero.
        completed.copyInto(baseline)
        periodStartedAt = at
        return PipelineProgressPeriod(elapsed, delta)
    }
}
