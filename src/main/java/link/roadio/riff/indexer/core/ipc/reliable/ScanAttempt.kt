/*
 * Describes one scan attempt: owner, reference, source fields, mode, and optionally a decoder
 * attempt or retried attempt.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class ScanAttempt(
    val owner: String,
    val reference: String,
    val source: List<String>,
    val mode: ScanAttemptMode,
    val decoder: ActiveDecoderAttempt? = null,
    val retryOf: ActiveDecoderAttempt? = null,
)
