/*
 * Runs publications one at a time on a single named thread and tracks the one submitted task.
 * Callers must check availability or await before submitting again. A failure surfaces from await
 * with the task's own cause, and close cancels the task and waits for the thread to end.
 */
package link.roadio.riff.indexer.core.pipeline

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** Runs at most one publication at a time on its own named thread. */
class BoundedPublicationWorker(threadName: String) : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, threadName) }
    private var inFlight: Future<*>? = null

    /**
     * Without force, a task that is still running yields false. With force, or once the task is
     * done, await rethrows any failure and clears the slot.
     */
    fun available(force: Boolean): Boolean {
        val pending = inFlight ?: return true
        if (!force && !pending.isDone) return false
        await()
        return true
    }

    fun submit(action: () -> Unit) {
        check(inFlight == null)
        inFlight = executor.submit { action() }
    }

    fun await() {
        val pending = inFlight ?: return
        try { pending.get() }
        catch (exception: ExecutionException) { throw exception.cause ?: exception }
        finally { if (pending.isDone) inFlight = null }
    }

    override fun close() {
        val pending = inFlight
        pending?.cancel(true)
        executor.shutdownNow()
        var interrupted = Thread.interrupted()
        try {
            while (!executor.isTerminated) {
                try { executor.awaitTermination(30L, TimeUnit.SECONDS) }
                catch (_: InterruptedException) { interrupted = true }
            }
        } finally {
            inFlight = null
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
