/*
 * One reliable request: its session, its sequence number within that session, its command type
 * and its string fields.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class ReliablePacket(
    val session: String,
    val seq: Long,
    val type: Int,
    val fields: List<String>,
)
