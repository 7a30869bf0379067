/*
 * Builds one Opus packet from 1 to 48 frames. The frame-count code is picked from the count and
 * sizes, the exact byte size is worked out up front, and writeTo writes the TOC byte, any length
 * header and then each frame's bytes. Callers should check size against the buffer first, because
 * writeTo requires that much room.
 */
package link.roadio.riff.indexer.android.level2

import java.nio.ByteBuffer

internal class PackedOpusFrames(
    private val configuration: Int,
    private val frames: List<OpusFrame>,
) {
    private val equalSizes = frames.all { it.size == frames.first().size }
    private val code =
        when {
            frames.size == 1 -> 0
            frames.size == 2 -> if (equalSizes) 1 else 2
            else -> 3
        }
    val size =
        1 +
            frames.sumOf { it.size } +
            when (code) {
                2 -> lengthBytes(frames.first().size)
                3 -> {
                    // For code 3 there is one count byte. When sizes differ, every frame but the
                    // last also gets a length, because the last length is implied by the packet
                    // size.
                    if (equalSizes) 1 else 1 + frames.dropLast(1).sumOf { lengthBytes(it.size) }
                }
                else -> 0
            }

    init {
        require(frames.size in 1..48)
    }

    fun writeTo(destination: ByteBuffer) {
        require(destination.remaining() >= size)
        // The code sits in the low two bits and is ORed in, so configuration has to keep those
        // bits clear.
        destination.put((configuration or code).toByte())
        when (code) {
            2 -> writeLength(destination, frames.first().size)
            3 -> {
                // Bit 0x80 flags unequal sizes. The count stays below it because it is at most 48.
                destination.put((frames.size or if (equalSizes) 0 else 0x80).toByte())
                if (!equalSizes) {
                    frames.dropLast(1).forEach { writeLength(destination, it.size) }
                }
            }
        }
        frames.forEach { destination.put(it.data, it.offset, it.size) }
    }

    private fun writeLength(
        destination: ByteBuffer,
        value: Int,
    ) {
        if (value < 252) {
            destination.put(value.toByte())
            return
        }
        // For example, 300 gives first = 252 + 0 = 252 and a second byte of (300 − 252) / 4 = 12.
        val first = 252 + value % 4
        destination.put(first.toByte())
        destination.put(((value - first) / 4).toByte())
    }

    private fun lengthBytes(value: Int) = if (value < 252) 1 else 2
}
