/*
 * Throttles status text to at most one display per second, showing only the newest message offered
 * since the last tick. Callers offer freely, start the sampler once, and close it to stop. The
 * tick drops repeats of the text it last showed and reschedules itself until closed.
 */
package link.roadio.riff.ui

internal class IndexerStatusSampler(
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val display: (String) -> Unit,
) : AutoCloseable {
    private val gate = Any()
    private var pending: String? = null
    private var displayed = ""
    private var started = false
    private var closed = false
    private val tick = object : Runnable {
        override fun run() {
            // The pending message is taken and cleared under the lock, so offers that arrive
            // during display wait for the next tick.
            val next = synchronized(gate) {
                if (closed) return
                pending.also { pending = null }
            }
            if (next != null && next != displayed) {
                displayed = next
                display(next)
            }
            // The closed check is repeated here, so a close that happens during display stops the
            // rescheduling.
            synchronized(gate) {
                if (!closed) schedule(this, INTERVAL_MILLIS)
            }
        }
    }

    fun start() {
        if (started || closed) return
        started = true
        schedule(tick, INTERVAL_MILLIS)
    }

    fun offer(message: String) {
        synchronized(gate) {
            if (!closed) pending = message
        }
    }

    override fun close() {
        synchronized(gate) {
            closed = true
            pending = null
        }
        cancel(tick)
    }

    private companion object {
        const val INTERVAL_MILLIS = 1_000L
    }
}
