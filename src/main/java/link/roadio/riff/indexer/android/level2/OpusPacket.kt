/*
 * Parses one Opus packet: the first byte gives the configuration, the samples per frame and the
 * framing code, and each frame becomes a slice of the original array. Parsing rejects truncation,
 * padding that overruns the data, frames of 1276 bytes or more, and packets longer than 5760
 * samples (120 ms).
 */
package link.roadio.riff.indexer.android.level2

 class OpusPacket(
        val configuration: Int,
        val frameSamples: Int,
        val frames: List<OpusFrame>,
    ) {
        val samples: Int get() = frameSamples * frames.size
        companion object {
            fun parse(data: ByteArray): OpusPacket {
                require(data.isNotEmpty()) { "Empty Opus packet" }
                val code = data[0].toInt() and 0xff
                // Without the top bit or both 0x60 bits, size bits 0 to 2 give 480, 960 or 1920
                // samples, and 3 gives 2880.
                val frameSamples = when {
                    // For example, 0x98 has size bits 3, giving 120 shl 3 = 960 samples.
                    code and 0x80 != 0 -> 120 shl ((code shr 3) and 0x03)
                    code and 0x60 == 0x60 -> if (code and 0x08 != 0) 960 else 480
                    else -> when ((code shr 3) and 0x03) { 3 -> 2880; else -> 480 shl ((code shr 3) and 0x03) }
                }
                var index = 1
                var end = data.size
                // end shrinks as padding is read, so later reads and frame sizes stop before the
                // padding.
                fun read(): Int { require(index < end) { "Truncated Opus framing" }; return data[index++].toInt() and 0xff }
                // A first byte of 252 or more adds four times the next byte, so 253 then 10 gives
                // 293.
                fun length(): Int { val first = read(); return if (first < 252) first else first + 4 * read() }
                val sizes = when (code and 0x03) {
                    0 -> intArrayOf(end - index)
                    1 -> { require((end - index) % 2 == 0) { "Unequal Opus CBR frames" }; IntArray(2) { (end - index) / 2 } }
                    2 -> { val first = length(); intArrayOf(first, end - index - first) }
                    else -> {
                        val framing = read()
                        val count = framing and 0x3f
                        require(count in 1..48 && frameSamples * count <= OPUS_MAX_PACKET_SAMPLES) { "Opus packet exceeds 120 ms" }
                        // Each 255 removes 254 bytes and continues, so 255 then 3 strips 257
                        // trailing bytes.
                        if (framing and 0x40 != 0) do { val value = read(); end -= if (value == 255) 254 else value; require(index <= end) { "Truncated Opus padding" } } while (value == 255)
                        // With the 0x80 bit set, all frames but the last carry explicit lengths,
                        // and the last takes the remainder.
                        if (framing and 0x80 == 0) { require((end - index) % count == 0) { "Unequal Opus CBR frames" }; IntArray(count) { (end - index) / count } }
                        else IntArray(count).also { for (i in 0 until count - 1) it[i] = length(); it[count - 1] = end - index - it.sum() }
                    }
                }
                require(sizes.size * frameSamples <= OPUS_MAX_PACKET_SAMPLES)
                // index advances by each size, so frames are contiguous slices of the packet.
                val frames = sizes.map { size -> require(size >= 0 && size < 1276 && size <= end - index) { "Invalid Opus frame length" }; OpusFrame(data, index, size).also { index += size } }
                // Every byte before the padding must belong to some frame.
                require(index == end)
                // Clears the two framing-code bits and keeps the rest of the first byte.
                return OpusPacket(code and 0xfc, frameSamples, frames)
            }
        }
    }

/*
 * Constants that set Opus packet and frame limits and a cap on legacy Opus access units.
 */
internal const val OPUS_MAX_PACKET_SAMPLES = 5_760

internal const val MAX_LEGACY_OPUS_ACCESS_UNITS: Int = 6

private const val OPUS_MAX_FRAME_BYTES = 1_275
