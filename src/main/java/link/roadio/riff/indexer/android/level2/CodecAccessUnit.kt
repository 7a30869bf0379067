/*
 * Holds one encoded access unit as a byte array for copying into codec input buffers.
 */
package link.roadio.riff.indexer.android.level2

import java.nio.ByteBuffer

/** One encoded access unit with its presentation time and sample flags. */
internal class CodecAccessUnit(
    val data: ByteArray,
    val presentationTimeUs: Long,
    val flags: Int
) {
    val size: Int get() = data.size
    /**
     * Copies every byte and advances the destination's position, so the destination needs at least
     * size bytes remaining.
     */
    fun writeTo(destination: ByteBuffer) { destination.put(data) }
}
