/*
 * Recovery verdict sent by name with each decision in RECOVER_SCAN replies.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class SourceRecovery {
    NORMAL,
    SINGLE,
    ISOLATE,
    QUARANTINE,
}
