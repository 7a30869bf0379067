/*
 * Identifies a decoder source by key, modified value and size, all strings.
 */
package link.roadio.riff.indexer.core.ipc.reliable

internal data class DecoderSourceStamp(
    val key: String,
    val modified: String,
    val size: String,
)
