/*
 * Holds a reply's string fields plus an optional Closeable attachment; closing the result closes
 * the attachment.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.io.Closeable

data class ReliableResult(
    val fields: List<String> = emptyList(),
    val attachment: Closeable? = null,
) : Closeable {
    override fun close() {
        attachment?.close()
    }
}
