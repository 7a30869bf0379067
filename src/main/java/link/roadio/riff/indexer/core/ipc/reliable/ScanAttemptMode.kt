/*
 * Selects how a scan attempt runs: normal, as a decoder retry, or isolated.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class ScanAttemptMode {
    NORMAL,
    DECODER_RETRY,
    ISOLATED,
}
