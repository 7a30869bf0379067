/*
 * Allows only one scan attempt at a time per document key, which is the first element of the key
 * list, and ties each accepted attempt to the calling thread. begin reserves the key's slot in
 * inFlight, waiting on any holder's released future, then registers and checks the reply. finish,
 * called later on the same thread, retires the reference and frees the slot. Every wait goes
 * through await so that the attempt's Cancellation can end it.
 */
package link.roadio.riff.indexer.android.cuetree

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import link.roadio.cuetree.AcquisitionMode
import link.roadio.cuetree.AcquisitionOutcome
import link.roadio.cuetree.Cancellation

internal class L1ScanAttempts(
    private val register: (List<String>, String, AcquisitionMode) -> CompletableFuture<String>,
    private val retire: (String) -> CompletableFuture<Unit>
) {
    /**
     * released completes when release removes this attempt from inFlight, and later attempts on
     * the same key wait on it in reserve.
     */
    private data class Attempt(
        val documentKey: String,
        val reference: String,
        val cancellation: Cancellation,
        val released: CompletableFuture<Unit> = CompletableFuture()
    )

    private val inFlight = ConcurrentHashMap<String, Attempt>()
    /**
     * Holds the registered attempt from begin to finish on one thread, and begin refuses to start
     * while it is set.
     */
    private val active = ThreadLocal<Attempt>()

    @Throws(ScanJournalUnavailable::class)
    fun begin(
        key: List<String>,
        reference: String,
        mode: AcquisitionMode,
        cancellation: Cancellation
    ) {
        check(active.get() == null)
        val attempt = Attempt(key.first(), reference, cancellation)
        reserve(attempt)
        val registered = try {
            register(key, reference, mode)
        } catch (e: Exception) {
            release(attempt)
            throw ScanJournalUnavailable(e)
        }
        val response = try {
            registered.await(attempt.cancellation)
        } catch (e: CancellationException) {
            // Registration may still settle; retire or release the slot once it does.
            registered.whenComplete { _, error ->
                if (error == null) end(attempt) else release(attempt)
            }
            throw e
        } catch (e: Exception) {
            release(attempt)
            throw e
        }
        /**
         * Accepts NORMAL in any mode and ISOLATE only when mode is ISOLATED; ISOLATE with any
         * other mode, or any other reply, frees the slot without retiring the reference.
         */
        if (response != "NORMAL" && (response != "ISOLATE" || mode != AcquisitionMode.ISOLATED)) {
            release(attempt)
            throw ScanJournalUnavailable(IllegalStateException("Scan recovery mode changed: $response"))
        }
        /**
         * Set only after a valid reply, so finish does nothing for an attempt that failed in
         * begin.
         */
        active.set(attempt)
    }

    fun finish(outcome: AcquisitionOutcome) {
        val attempt = active.get() ?: return
        active.remove()
        val retirement = end(attempt)
        if (outcome != AcquisitionOutcome.CANCELLED) {
            retirement.await(attempt.cancellation)
        }
    }

    private fun reserve(attempt: Attempt) {
        while (true) {
            attempt.cancellation.check()
            // A null from putIfAbsent means this attempt took the slot; otherwise wait for the
            // holder and retry, since another waiter may win.
            val existing = inFlight.putIfAbsent(attempt.documentKey, attempt) ?: break
            existing.released.await(attempt.cancellation)
        }
    }

    private fun release(attempt: Attempt) {
        // The two-argument remove succeeds only while this very attempt holds the key, so a second
        // release of one attempt fails the check.
        check(inFlight.remove(attempt.documentKey, attempt))
        attempt.released.complete(Unit)
    }

    private fun end(attempt: Attempt): CompletableFuture<Unit> = try {
        // The slot is freed whether retire succeeds or fails, and at once if the retire call
        // throws.
        retire(attempt.reference).whenComplete { _, _ -> release(attempt) }
    } catch (e: Exception) {
        release(attempt)
        throw ScanJournalUnavailable(e)
    }

    // Polls in short slices so cancellation is observed while waiting.
    private fun <T> CompletableFuture<T>.await(cancellation: Cancellation): T {
        while (true) {
            cancellation.check()
            try {
                // The 50 ms slice bounds how long a cancellation goes unnoticed; a timeout only
                // loops.
                return get(50, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException("L1 attempt cancelled").apply { initCause(e) }
            } catch (e: ExecutionException) {
                throw ScanJournalUnavailable(e.cause ?: e)
            }
        }
    }
}
