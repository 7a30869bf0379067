/*
 * Per-attempt callback handle. As a fun interface, only finish(outcome) must be implemented, so a
 * lambda works and the other callbacks do nothing.
 */
package link.roadio.riff.indexer.core.ipc.reliable

fun interface DecoderAttemptLease {
    fun observed(sample: DecoderSample) {}
    fun windowCompleted(slot: Int, measurement: DecoderMeasurement) {}

    /** Ignores the measurement unless overridden. */
    fun finish(outcome: DecoderAttemptOutcome, measurement: DecoderMeasurement?) = finish(outcome)

    fun finish(outcome: DecoderAttemptOutcome)
}
