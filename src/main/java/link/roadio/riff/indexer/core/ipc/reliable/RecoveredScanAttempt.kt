/*
 * Pairs a scan attempt with its source recovery.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class RecoveredScanAttempt(
    val attempt: ScanAttempt,
    val recovery: SourceRecovery,
)
