/*
 * Wraps a caller's read in a journaled acquisition. It checks cancellation, rejects quarantine
 * mode outright, calls begin on the guard, runs the read and then always calls finish with the
 * recorded outcome. Read errors are wrapped in SourceAcquisitionFailure, cancellation passes
 * through unchanged, and journal errors become IllegalStateException.
 */
package link.roadio.cuetree

import java.io.IOException
import java.util.concurrent.CancellationException

fun <T> AcquisitionGuard.acquire(
    source: SourceAcquisition,
    mode: AcquisitionMode,
    cancellation: Cancellation,
    read: () -> T,
): T {
    cancellation.check()
    // Quarantine mode fails before begin, so no journal entry is opened and finish is never
    // called.
    val forcedQuarantine = mode == AcquisitionMode.QUARANTINE
    if (forcedQuarantine) {
        throw SourceAcquisitionFailure(
            IOException("Repeated Indexer termination during isolated L1 acquisition"),
        )
    }
    try {
        begin(
            source = source,
            mode = mode,
            cancellation = cancellation,
        )
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        throw IllegalStateException("Acquisition journal begin failed", failure)
    }
    // The outcome stays CANCELLED unless a later step sets it, so a cancellation thrown by read or
    // by any check reaches finish as CANCELLED.
    var outcome = AcquisitionOutcome.CANCELLED
    try {
        return try {
            cancellation.check()
            val value = read()
            cancellation.check()
            outcome = AcquisitionOutcome.SUCCESS
            value
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // If cancellation arrives while a failure is being handled, check throws first and the
            // outcome stays CANCELLED.
            cancellation.check()
            outcome = AcquisitionOutcome.FAILURE
            throw SourceAcquisitionFailure(failure)
        } catch (failure: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it is caught separately.
            cancellation.check()
            outcome = AcquisitionOutcome.FAILURE
            throw SourceAcquisitionFailure(failure)
        }
    } finally {
        try {
            finish(source, outcome)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            throw IllegalStateException("Acquisition journal finish failed", failure)
        }
    }
}
