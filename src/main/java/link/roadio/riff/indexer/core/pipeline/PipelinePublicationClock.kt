/*
 * Gates publishing on elapsed time: callers poll due() and call committed() after each successful
 * publish, which moves the baseline forward and reports that time to onCommitted. Both methods
 * share lastSuccessfulAt under the instance lock.
 */
package link.roadio.riff.indexer.core.pipeline

/**
 * The first publish becomes due 30 s after [startedAt]; after each successful
 * commit, the next one becomes due at most once per minute.
 */
internal class PipelinePublicationClock(
    private val clock: () -> Long,
    private val startedAt: Long = clock(),
    private val onCommitted: (Long) -> Unit = {},
) {
    private var lastSuccessfulAt: Long? = null

    @Synchronized
    fun due(): Boolean {
        val previous = lastSuccessfulAt
        val interval = if (previous == null) FIRST_INTERVAL else INTERVAL
        // Example: started at 0, due() turns true at 30000; after a commit at 45000, it next turns
        // true at 105000.
        return clock() - (previous ?: startedAt) >= interval
    }

    @Synchronized
    fun committed() {
        val now = clock()
        lastSuccessfulAt = now
        onCommitted(now)
    }

    private companion object {
        const val FIRST_INTERVAL: Long = 30_000L
        const val INTERVAL: Long = 60_000L
    }
}
