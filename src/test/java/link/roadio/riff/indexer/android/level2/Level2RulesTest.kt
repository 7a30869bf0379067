/*
 * Checks the Level2 rules that need no model or device. OpusPacket parses packets that
 * PackedOpusFrames builds, and must refuse bad framing. A CodecInputAssembler fills one decoder
 * input from a list reader, following its DecoderInputApi and CodecPacketPacking. LinearCalibrator
 * and sigmoid map values to calibrated ones. The helpers fill frames with seeded byte patterns and
 * read back what an assembler writes, so each check compares exact bytes. An assembler takes units
 * from the reader it is given, so a second call on the same reader goes on from where the first
 * one stopped.
 */
package link.roadio.riff.indexer.android.level2

import java.nio.ByteBuffer
import link.roadio.riff.indexer.core.ipc.reliable.DecoderInputApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Level2RulesTest {
    /**
     * The seed shifts the byte pattern, so frames of the same size still hold different bytes, and
     * a frame that is swapped or misplaced fails the comparison.
     */
    private fun bytes(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed).toByte() }

    private fun opus(toc: Int, vararg frameSizes: Int): ByteArray {
        // Frame i is filled with seed i, so the parse check can rebuild the expected bytes from
        // the frame's index alone.
        val frames = frameSizes.mapIndexed { i, size -> OpusFrame(bytes(size, i), 0, size) }
        val packed = PackedOpusFrames(toc, frames)
        // The buffer is exactly packed.size long, so writeTo must fill it without overflow, and
        // the array is the whole packet.
        return ByteBuffer.allocate(packed.size).also { packed.writeTo(it) }.array()
    }

    @Test
    fun opusPacketsPackAndParseInEveryFramingCodeAndBadFramingIsRefused() {
        // TOC 0xF8: CELT fullband, 20 ms (960 samples) a frame. Sizes from 252 up take two length bytes.
        for (sizes in listOf(intArrayOf(10), intArrayOf(10, 10), intArrayOf(300, 5), intArrayOf(7, 7, 7), intArrayOf(300, 4, 9))) {
            // The size lists give one frame, two equal, two unequal, three equal and three unequal
            // frames; a 300-byte frame needs the two-byte length form, so the unequal cases also
            // test that encoding.
            val packet = OpusPacket.parse(opus(0xF8, *sizes))
            assertEquals(0xF8, packet.configuration)
            assertEquals(960 * sizes.size, packet.samples)
            packet.frames.forEachIndexed { i, frame ->
                assertArrayEquals(bytes(sizes[i], i), frame.data.copyOfRange(frame.offset, frame.offset + frame.size))
            }
        }
        // SILK 40 ms frames (TOC 0x10) are 1,920 samples; code 3 with padding 2 strips the last two bytes.
        assertEquals(1_920, OpusPacket.parse(byteArrayOf(0x10, 1)).samples)
        // 0xFB is framing code 3, and 0x41 sets the padding flag with a count of one frame. The
        // next byte, 2, is the padding length, so the five bytes left (1, 2, 3, 0, 0) lose their
        // last two and leave a 3-byte frame.
        assertEquals(3, OpusPacket.parse(byteArrayOf(0xFB.toByte(), 0x41, 2, 1, 2, 3, 0, 0)).frames.single().size)
        // The bad packets, in order: nothing at all; code 1 with three bytes, which cannot split
        // into two equal frames; code 3 claiming seven 20 ms frames, 140 ms in all; padding of 200
        // bytes with only two left; code 2 with no length byte; and one frame of 1,276 bytes, past
        // the largest frame Opus allows.
        val refused = mapOf(
            byteArrayOf() to "Empty Opus packet",
            byteArrayOf(0xF9.toByte(), 1, 2, 3) to "Unequal Opus CBR frames",
            byteArrayOf(0xFB.toByte(), 7, 1, 2, 3, 4, 5, 6, 7) to "Opus packet exceeds 120 ms",
            byteArrayOf(0xFB.toByte(), 0x41, 200.toByte(), 1, 2) to "Truncated Opus padding",
            byteArrayOf(0xFA.toByte()) to "Truncated Opus framing",
            (byteArrayOf(0xF8.toByte()) + ByteArray(1_276)) to "Invalid Opus frame length",
        )
        refused.forEach { (packet, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { OpusPacket.parse(packet) }.message)
        }
    }

    /**
     * Unit i gets presentation time i × 20,000 µs, so the peek after two assemblies below finds
     * the fourth unit at 60,000.
     */
    private fun reader(vararg data: ByteArray) =
        ListCodecAccessUnitReader(data.mapIndexed { i, it -> CodecAccessUnit(it, i * 20_000L, 0) })

    private fun assemble(reader: CodecAccessUnitReader, api: DecoderInputApi, packing: CodecPacketPacking, units: Int, capacity: Int) =
        CodecInputAssembler(reader, api, packing, units, capacity)

    private fun CodecInputAssembler.written() = ByteBuffer.allocate(size).also { writeTo(it) }.array()

    @Test
    fun codecInputIsPackedPerInputApiAndPacketPacking() {
        // Legacy identity input joins whole units up to the buffer's capacity; the rest stays in the reader.
        val source = reader(bytes(100, 1), bytes(200, 2), bytes(300, 3), bytes(50, 4))
        // 100 + 200 = 300 bytes fit in 340, but adding the 300-byte unit would not, so two units
        // are joined.
        val joined = assemble(source, DecoderInputApi.LEGACY, CodecPacketPacking.IDENTITY, 8, 340)
        assertEquals(2, joined.count)
        assertArrayEquals(bytes(100, 1) + bytes(200, 2), joined.written())
        // The same reader now starts at the 300-byte unit, and the 50 bytes after it would make
        // 350, so only one unit is taken and the 50-byte unit, at 60,000 µs, stays.
        assertEquals(1, assemble(source, DecoderInputApi.LEGACY, CodecPacketPacking.IDENTITY, 8, 340).count)
        assertEquals(60_000L, source.peek()!!.presentationTimeUs)
        // The platform API takes units back to back up to the plan's count, one BufferInfo each.
        val platform = assemble(reader(*Array(5) { bytes(10, it) }), DecoderInputApi.PLATFORM, CodecPacketPacking.OPUS, 4, 1_000)
        assertEquals(listOf(0L, 20_000L, 40_000L, 60_000L), platform.units.map { it.presentationTimeUs })
        assertEquals(40, platform.size)
        // Single input, or single packing, takes one unit.
        assertEquals(1, assemble(reader(bytes(1, 0), bytes(1, 1)), DecoderInputApi.SINGLE, CodecPacketPacking.IDENTITY, 1, 10).count)
        assertEquals(1, assemble(reader(bytes(1, 0), bytes(1, 1)), DecoderInputApi.LEGACY, CodecPacketPacking.SINGLE, 8, 10).count)
        assertEquals(
            "Access unit exceeds decoder input capacity",
            assertThrows(IllegalArgumentException::class.java) {
                // An 11-byte unit cannot fit a 10-byte buffer even on its own, so the call throws
                // instead of giving an empty input.
                assemble(reader(bytes(11, 0)), DecoderInputApi.LEGACY, CodecPacketPacking.IDENTITY, 8, 10)
            }.message,
        )

        // Legacy Opus input repacks packets of one configuration into one packet: at most six, at most 120 ms.
        val twenty = reader(*Array(8) { opus(0xF8, 20 + it) })
        // Six 20 ms frames make 120 ms, which is 6 × 960 = 5,760 samples; the 64-unit plan and the
        // 4,096-byte capacity do not limit it here.
        val six = assemble(twenty, DecoderInputApi.LEGACY, CodecPacketPacking.OPUS, 64, 4_096)
        assertEquals(6, six.count)
        val repacked = OpusPacket.parse(six.written())
        assertEquals(listOf(20, 21, 22, 23, 24, 25), repacked.frames.map { it.size })
        assertEquals(5_760, repacked.samples)
        // The two packets left over come out in the next call on the same reader.
        assertEquals(2, assemble(twenty, DecoderInputApi.LEGACY, CodecPacketPacking.OPUS, 64, 4_096).count)
        val forty = reader(opus(0x10, 5), opus(0x10, 6), opus(0x10, 7), opus(0x10, 8))
        // Three 40 ms packets reach 120 ms, so the fourth waits for the next call.
        assertEquals(3, assemble(forty, DecoderInputApi.LEGACY, CodecPacketPacking.OPUS, 64, 4_096).count)
        val mixed = reader(opus(0xF8, 5), opus(0xF0, 6))
        // The second packet's TOC byte differs, so only the first is taken, and a lone packet is
        // written back byte for byte.
        val one = assemble(mixed, DecoderInputApi.LEGACY, CodecPacketPacking.OPUS, 64, 4_096)
        assertArrayEquals(opus(0xF8, 5), one.written())
    }

    @Test
    fun calibratorsInterpolateBetweenKnotsClampAtTheEndsAndRefuseBadTables() {
        val calibrator = LinearCalibrator(listOf(0.0, 2.0, 4.0), listOf(10.0, 20.0, 0.0))
        // From 0 to 2 the value runs 10 to 20, so 0.5 gives 12.5. The point 3.0 is halfway from 20
        // to 0, giving 10. Outside the knots the end values 10 and 0 hold.
        assertEquals(12.5, calibrator.interpolate(0.5), 1e-9)
        assertEquals(10.0, calibrator.interpolate(3.0), 1e-9)
        assertEquals(10.0, calibrator.interpolate(-1.0), 1e-9)
        assertEquals(0.0, calibrator.interpolate(9.0), 1e-9)
        // These are refused: more x than y values, a single knot, x values not ascending, and a
        // NaN value.
        listOf(
            { LinearCalibrator(listOf(0.0, 1.0), listOf(1.0)) },
            { LinearCalibrator(listOf(0.0), listOf(1.0)) },
            { LinearCalibrator(listOf(1.0, 0.0), listOf(1.0, 2.0)) },
            { LinearCalibrator(listOf(0.0, 1.0), listOf(1.0, Double.NaN)) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // At ±1,000 the checks demand exactly 0 and 1 with no tolerance, so sigmoid must saturate
        // cleanly at the extremes instead of giving NaN.
        assertEquals(0.5, sigmoid(0.0), 0.0)
        assertEquals(0.0, sigmoid(-1_000.0), 0.0)
        assertEquals(1.0, sigmoid(1_000.0), 0.0)
    }
}
