/*
 * Runs an action under a lease issued by the observer and reports its outcome to that lease,
 * passing a measurement only on success.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.util.concurrent.CancellationException

const val DECODER_EXCERPT_WINDOWS = 3
const val DECODER_MAX_ACCESS_UNITS = 64
const val DECODER_MAX_ENCODED_BYTES = 131072

fun <T : Any> withDecoderAttempt(
    observer: DecoderAttemptObserver,
    work: DecoderWork,
    measurementOf: (T) -> DecoderMeasurement? = { null },
    action: (DecoderAttemptLease) -> T,
): T? {
    // A null lease skips the action and returns null.
    val lease = observer.begin(work) ?: return null
    val result = try {
        action(lease)
    } catch (error: Throwable) {
        // Cancellation, interruption and journal loss finish as CANCELLED; any other throwable
        // finishes as FAILURE.
        val outcome = if (error is CancellationException ||
            error is InterruptedException ||
            error is AttemptJournalUnavailable
        ) {
            DecoderAttemptOutcome.CANCELLED
        } else {
            DecoderAttemptOutcome.FAILURE
        }
        try {
            lease.finish(outcome)
        } catch (finishError: Throwable) {
            // A throwing finish propagates in place of the action's error, which it carries as
            // suppressed.
            finishError.addSuppressed(error)
            throw finishError
        }
        throw error
    }
    lease.finish(DecoderAttemptOutcome.SUCCESS, measurementOf(result))
    return result
}
