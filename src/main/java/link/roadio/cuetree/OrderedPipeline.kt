/*
 * Runs each input through prepare and hands every result to consume on the calling thread, in list
 * order. Up to maxInFlight futures wait in a FIFO queue. The caller blocks on the head future,
 * consumes its result, and then submits the next input, so preparation runs ahead while
 * consumption keeps its order. The finally block sets a shared flag that makes leftover workers
 * see themselves as cancelled, then shuts down the pool and waits for it to end.
 */
package link.roadio.cuetree

import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

fun <Input, Prepared> processOrderedPipeline(
    workset: List<Input>,
    maxInFlight: Int,
    cancelled: () -> Boolean,
    producerThreadName: String,
    prepare: (Input, () -> Boolean) -> Prepared,
    consume: (Prepared) -> Unit,
) {
    // The range 1 to 8 matches the general form's limit of workerCount + 7 when workerCount is 1.
    require(maxInFlight in 1..8)
    processOrderedPipeline(
        workset = workset,
        maxInFlight = maxInFlight,
        cancelled = cancelled,
        producerThreadName = producerThreadName,
        workerCount = 1,
        prepare = prepare,
        consume = consume,
    )
}

fun <Input, Prepared> processOrderedPipeline(
    workset: List<Input>,
    maxInFlight: Int,
    cancelled: () -> Boolean,
    producerThreadName: String,
    workerCount: Int,
    prepare: (Input, () -> Boolean) -> Prepared,
    consume: (Prepared) -> Unit,
) {
    require(workerCount in 1..8)
    require(workerCount <= maxInFlight && maxInFlight <= workerCount + 7)
    if (workset.isEmpty()) return
    // With one slot or one input, nothing can overlap, so everything runs inline on the caller's
    // thread and no pool is created.
    if (maxInFlight == 1 || workset.size == 1) {
        workset.forEach { element ->
            checkCancelled(cancelled)
            val prepared = prepare(element, cancelled)
            checkCancelled(cancelled)
            consume(prepared)
        }
        return
    }

    val sourceExhausted = AtomicBoolean(false)
    // Workers also stop once the pipeline has been shut down or their thread is interrupted.
    val producerCancelled = { cancelled() || sourceExhausted.get() || Thread.currentThread().isInterrupted }
    val executor = Executors.newFixedThreadPool(min(workerCount, workset.size)) { runnable ->
        Thread(runnable, producerThreadName)
    }
    val inFlight = ArrayDeque<Future<Prepared>>()
    var nextIndex = 0

    fun enqueue() {
        val element = workset[nextIndex++]
        inFlight.addLast(
            executor.submit(Callable {
                Cancellation(producerCancelled).check()
                prepare(element, producerCancelled)
            }),
        )
    }

    try {
        // Fills the queue first: with 5 inputs and maxInFlight 3, inputs 0 to 2 are submitted
        // before any result is consumed.
        while (nextIndex < workset.size && inFlight.size < maxInFlight) {
            enqueue()
        }
        while (nextIndex < workset.size || inFlight.isNotEmpty()) {
            checkCancelled(cancelled)
            val prepared = try {
                val future = inFlight.first()
                var result: Prepared? = null
                while (true) {
                    checkCancelled(cancelled)
                    try {
                        // The 50 ms timed waits let the loop recheck cancelled while the head
                        // future is still running.
                        result = future.get(50, TimeUnit.MILLISECONDS)
                    } catch (timeout: TimeoutException) {
                        continue
                    }
                    inFlight.removeFirst()
                    break
                }
                @Suppress("UNCHECKED_CAST")
                result as Prepared
            } catch (error: ExecutionException) {
                // Rethrows the exception that prepare threw, unwrapped from the executor's
                // wrapper.
                throw error.cause ?: error
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("Cuetree cancelled").apply { initCause(error) }
            }
            checkCancelled(cancelled)
            consume(prepared)
            // Submits one new input for each consumed result, so the queue stays full until the
            // inputs run out.
            if (nextIndex < workset.size) {
                enqueue()
            }
        }
    } finally {
        sourceExhausted.set(true)
        // Interrupts any queued or running futures, whether the loop ended normally or by an
        // exception.
        inFlight.forEach { future -> future.cancel(true) }
        executor.shutdownAndJoin()
    }
}

private fun checkCancelled(cancelled: () -> Boolean) {
    Cancellation(cancelled).check()
}

fun ExecutorService.shutdownAndJoin() {
    shutdownNow()
    // Clears the interrupt flag so that awaitTermination can block, and sets it again at the end
    // if it was set or was raised while waiting.
    var interrupted = Thread.interrupted()
    try {
        while (!isTerminated) {
            try {
                awaitTermination(30, TimeUnit.SECONDS)
            } catch (error: InterruptedException) {
                interrupted = true
            }
        }
    } finally {
        if (interrupted) Thread.currentThread().interrupt()
    }
}
