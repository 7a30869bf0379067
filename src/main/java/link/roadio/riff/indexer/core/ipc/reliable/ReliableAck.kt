/*
 * Acknowledges sequence number seq within a session, carrying its result.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class ReliableAck(
    val session: String,
    val seq: Long,
    val result: ReliableResult,
)
