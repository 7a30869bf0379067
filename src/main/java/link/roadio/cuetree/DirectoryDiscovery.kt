/*
 * Walks directory trees breadth-first on a fixed pool of worker threads, with at most concurrency
 * listings in flight. The calling thread owns the queue and the map of running tasks: it submits
 * listings, polls for finished ones, passes each result to consume and lets consume append more
 * directories to the queue. Workers only stat, read and validate. An I/O failure is reported for
 * that directory and the walk goes on, while any other error or an interruption ends the whole
 * walk. On every exit, tasks still running and their listings are cancelled and the pool is shut
 * down.
 */
package link.roadio.cuetree

import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * consume runs on the calling thread with the directory, its stat, its children sorted by name and
 * a callback that appends to the queue; concurrency must be positive because it sizes the thread
 * pool.
 */
internal fun discoverDirectories(
    roots: List<DirectoryWork>,
    concurrency: Int,
    cancellation: Cancellation,
    onFailure: (String, IOException) -> Unit,
    consume: (DirectoryWork, SourceStat, List<Child>, (DirectoryWork) -> Unit) -> Unit,
) {
    if (roots.isEmpty()) {
        return
    }
    val queue = ArrayDeque(roots)
    val executorService = Executors.newFixedThreadPool(concurrency) { runnable ->
        Thread(runnable, "Cuetree-L0")
    }
    val executor = ExecutorCompletionService<DirectoryResult>(executorService)
    val active = linkedMapOf<Future<DirectoryResult>, Pair<DirectoryWork, DirectoryListing>>()
    try {
        while (queue.isNotEmpty() || active.isNotEmpty()) {
            cancellation.check()
            // Tops up the in-flight tasks to the concurrency limit from the front of the queue,
            // which keeps the order breadth-first.
            while (active.size < concurrency && queue.isNotEmpty()) {
                val directory = queue.removeFirst()
                // The listing is created before submission and stored with the future, so the
                // finally block can cancel it even while read blocks a worker.
                val listing = directory.provider.directoryListing(directory.handle)
                val future = executor.submit(
                    Callable {
                        cancellation.check()
                        // A stat already carried by the work item is reused; otherwise the
                        // provider is asked for one.
                        val stat = directory.stat ?: directory.provider.stat(directory.handle)
                        if (!stat.directory) {
                            throw IOException("Directory became a file")
                        }
                        // Sorting puts equal names next to each other, so comparing each entry
                        // with the previous one finds duplicates; for a, b, b the check fails on
                        // the third entry.
                        val entries = listing.read().sortedWith(compareBy(Child::name))
                        var previous: String? = null
                        for (entry in entries) {
                            cancellation.check()
                            // An invalid name or a duplicate fails the whole directory with an
                            // IOException, so it is reported like any other I/O failure.
                            if (!entry.name.component() || entry.name == previous) {
                                throw IOException("Ambiguous or invalid child names")
                            }
                            previous = entry.name
                        }
                        DirectoryResult(stat, entries)
                    },
                )
                active[future] = directory to listing
            }
            // Waiting at most 50 ms before looping again means the cancellation check still runs
            // regularly when no task finishes.
            val future = executor.poll(50, TimeUnit.MILLISECONDS) ?: continue
            // Every future this executor returns was put into active right after submission, so
            // the lookup always finds it.
            val directory = active.remove(future)!!.first
            cancellation.check()
            val result = try {
                future.get()
            } catch (error: ExecutionException) {
                // An ExecutionException without a cause is rethrown unchanged.
                val cause = error.cause ?: throw error
                if (cause is IOException) {
                    onFailure(directory.name, cause)
                    // After the failure is reported, nothing is queued for this directory, so its
                    // subtree is skipped.
                    continue
                }
                throw cause
            }
            // consume runs on this thread, so it can append to the queue without locking.
            consume(directory, result.stat, result.children, queue::addLast)
        }
    } catch (error: InterruptedException) {
        // Sets the interrupt flag again, then turns the interruption into a CancellationException
        // that keeps the original as its cause.
        Thread.currentThread().interrupt()
        val cancellation = CancellationException("Directory discovery interrupted")
        cancellation.initCause(error)
        throw cancellation
    } finally {
        try {
            // Only unfinished tasks are left in active, because finished ones were removed when
            // they were polled.
            for ((future, batch) in active) {
                future.cancel(true)
                // cancel(true) interrupts the worker and the listing's cancel can unblock its
                // read; a failing cancel is ignored so the remaining tasks still get cancelled.
                runCatching(batch.second::cancel)
            }
        } finally {
            // The nested finally shuts the pool down even if cancelling a task throws.
            executorService.shutdownAndJoin()
        }
    }
}
