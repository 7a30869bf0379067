/*
 * Builds small media files byte by byte for the tests: FLAC, MP3 with an ID3v2.3 tag and a LAME
 * frame, MP4 atoms, Ogg pages, RIFF/WAVE and CUE text, all from the cat, be, le, latin and utf8
 * helpers. Each builder returns a plain ByteArray, which input wraps in a ByteArrayInput so
 * Cuegrain can read it. The identify function runs the Media.ID generator through
 * Cuegrain.acquire, using SHA-256 sessions in place of XXH3. Its IdGenerator treats RIFF files as
 * random access and everything else as fixed 1000-byte access units.
 */
package link.roadio.cuegrain

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.abs
import link.roadio.cuegrain.identity.MediaIdV32AccessUnitCursor
import link.roadio.cuegrain.identity.MediaIdV32AccessUnitInput
import link.roadio.cuegrain.identity.MediaIdV32Generator
import link.roadio.cuegrain.identity.MediaIdV32Input
import link.roadio.cuegrain.identity.MediaIdV32RandomAccessInput
import link.roadio.cuegrain.identity.MediaIdXxh3Factory
import link.roadio.cuegrain.identity.MediaIdXxh3Session
import link.roadio.cuegrain.identity.MediaIdentity
import link.roadio.cuegrain.identity.MediaIdentityCancellation

/** Small media files built byte by byte for the tests. */
internal object TestMedia {
    /**
     * Each append copies the whole array built so far, which costs little at these sizes.
     */
    fun cat(vararg parts: ByteArray): ByteArray = parts.fold(ByteArray(0)) { all, part -> all + part }
    fun latin(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    fun utf8(text: String) = text.toByteArray(Charsets.UTF_8)
    /**
     * Writes the low n bytes of value, most significant first; be(0x0102, 3) gives 00 01 02 and
     * le(0x0102, 3) gives 02 01 00.
     */
    fun be(value: Long, n: Int) = ByteArray(n) { (value shr (8 * (n - 1 - it))).toByte() }
    fun le(value: Long, n: Int) = ByteArray(n) { (value shr (8 * it)).toByte() }
    // java.util.Random: kotlin.random probes android.os.Build, which must stay unloaded outside Robolectric.
    fun noise(seed: Long, n: Int) = ByteArray(n).also { java.util.Random(seed).nextBytes(it) }
    fun input(bytes: ByteArray, id: String = "memory") = ByteArrayInput(bytes, id)

    /**
     * The 8-byte PNG signature followed by the bytes 0 to 7: 16 bytes in all, enough for a
     * signature check but no real image.
     */
    val png = cat(byteArrayOf(0x89.toByte()), latin("PNG\r\n\u001a\n"), ByteArray(8) { it.toByte() })

    fun vorbisComment(vararg fields: String) =
        cat(le(6, 4), latin("riff-t"), le(fields.size.toLong(), 4), *fields.map { utf8(it).let { b -> cat(le(b.size.toLong(), 4), b) } }.toTypedArray())

    fun picture(data: ByteArray, mime: String = "image/png") =
        cat(be(3, 4), be(mime.length.toLong(), 4), latin(mime), be(0, 4), ByteArray(16), be(data.size.toLong(), 4), data)

    /** STREAMINFO (44.1 kHz, stereo, 16 bits, 10 s), a Vorbis comment and, if given, a PICTURE block. */
    fun flac(vararg fields: String, art: ByteArray? = png): ByteArray {
        // Ten zero bytes cover block and frame sizes. Rate 44100 sits at bit 44, channels minus
        // one (1) at bit 41, bits per sample minus one (15) at bit 36, and the total of 441000
        // samples fills the low 36 bits, so 441000 / 44100 = 10 s. Sixteen zero bytes stand for
        // the MD5.
        val info = cat(ByteArray(10), be((44100L shl 44) or (1L shl 41) or (15L shl 36) or 441000L, 8), ByteArray(16))
        // Block types 0, 4 and 6 are STREAMINFO, VORBIS_COMMENT and PICTURE, and listOfNotNull
        // drops the picture when art is null.
        val blocks = listOfNotNull(0 to info, 4 to vorbisComment(*fields), art?.let { 6 to picture(it) })
        return cat(latin("fLaC"), *blocks.mapIndexed { i, (type, body) ->
            cat(byteArrayOf((type or if (i == blocks.lastIndex) 0x80 else 0).toByte()), be(body.size.toLong(), 3), body)
        }.toTypedArray())
    }

    /**
     * ID3v2.3 frame header: 4-byte id, plain 4-byte big-endian size, then two zero flag bytes.
     */
    fun id3Frame(id: String, body: ByteArray) = cat(latin(id), be(body.size.toLong(), 4), ByteArray(2), body)
    fun id3Text(id: String, value: String) = id3Frame(id, cat(byteArrayOf(3), utf8(value)))

    /** An ID3v2.3 tag holding the frames, 16 bytes of padding, then the audio. */
    fun mp3(vararg frames: ByteArray, audio: ByteArray = lameFrame()): ByteArray {
        // The size counts frames and padding but not the 10-byte tag header.
        val size = frames.sumOf { it.size } + 16
        // The size is written syncsafe, 7 bits per byte; for example 200 becomes 00 00 01 48.
        return cat(latin("ID3"), byteArrayOf(3, 0, 0), ByteArray(4) { ((size shr (7 * (3 - it))) and 0x7f).toByte() }, *frames, ByteArray(16), audio)
    }

    /** An MPEG-1 Layer III frame (128 kb/s, 44.1 kHz, joint stereo) with an Info tag and a LAME extension. */
    fun lameFrame(trackTenths: Int = -65, albumTenths: Int = -70, peak: Double = 0.5): ByteArray {
        // Packs name bits from bit 13, 3 in the three bits at bit 10, a sign bit 0x200 and a
        // magnitude in tenths of a dB; gain(1, -65) = 8192 + 3072 + 512 + 65 = 0x2E41.
        fun gain(name: Int, tenths: Int) = be(((name shl 13) or (3 shl 10) or (if (tenths < 0) 0x200 else 0) or abs(tenths)).toLong(), 2)
        // Four header bytes, 32 zero side-info bytes, "Info" with a flags word of 1 and a frame
        // count of 100, then the encoder string and two zero bytes.
        val tag = cat(byteArrayOf(0xff.toByte(), 0xfb.toByte(), 0x90.toByte(), 0x64), ByteArray(32), latin("Info"), be(1, 4), be(100, 4),
            latin("LAME3.100"), byteArrayOf(0, 0), be((peak * 8388608).toLong(), 4), gain(1, trackTenths), gain(2, albumTenths))
        // 144 × 128000 / 44100 rounds down to 417, the byte length of an unpadded frame at this
        // rate.
        return tag + ByteArray(417 - tag.size)
    }

    /**
     * The 4-byte size includes the 8-byte header; atom("free") is 8 bytes.
     */
    fun atom(type: String, vararg children: ByteArray): ByteArray = cat(*children).let { cat(be(8L + it.size, 4), latin(type), it) }
    /**
     * Type indicator, four zero locale bytes, then the value.
     */
    fun ilstData(type: Int, value: ByteArray) = atom("data", be(type.toLong(), 4), ByteArray(4), value)
    fun mp4(vararg items: ByteArray) =
        cat(atom("ftyp", latin("M4A "), ByteArray(4)), atom("moov", atom("udta", atom("meta", ByteArray(4), atom("ilst", *items)))))

    fun oggPage(serial: Long, sequence: Long, flags: Int, packet: ByteArray): ByteArray {
        // A 300-byte packet gives lacing 255, 45. A 255-byte packet gives 255, 0, whose trailing
        // zero ends the packet.
        val full = packet.size / 255
        val lacing = ByteArray(full + 1) { if (it < full) 0xff.toByte() else (packet.size % 255).toByte() }
        // Version 0, the header-type flags, an 8-byte zero granule position, serial and sequence,
        // four zero checksum bytes, then the segment count and the lacing.
        return cat(latin("OggS"), byteArrayOf(0, flags.toByte()), ByteArray(8), le(serial, 4), le(sequence, 4), ByteArray(4), byteArrayOf(lacing.size.toByte()), lacing, packet)
    }

    /**
     * The size field excludes the pad byte that keeps odd bodies word-aligned.
     */
    fun chunk(id: String, body: ByteArray) = cat(latin(id), le(body.size.toLong(), 4), body, ByteArray(body.size % 2))

    /** 16-bit stereo PCM at 44.1 kHz; extra chunks go between fmt and data. */
    fun wave(samples: ByteArray, vararg extra: ByteArray): ByteArray {
        // PCM format 1, 2 channels, 44100 Hz, 176400 bytes per second (44100 × 4), 4-byte blocks
        // and 16 bits.
        val fmt = chunk("fmt ", cat(le(1, 2), le(2, 2), le(44100, 4), le(176400, 4), le(4, 2), le(16, 2)))
        return chunk("RIFF", cat(latin("WAVE"), fmt, *extra, chunk("data", samples)))
    }

    /** Media.ID of an input read through Cuegrain.acquire, as the indexer does. */
    fun identify(input: MediaInput, reasons: MutableList<String> = mutableListOf()): MediaIdentity {
        // A fresh generator per call collects into reasons the status value of each full scan.
        val generator = IdGenerator(reasons)
        return Cuegrain().acquire(input) { MediaIdentity(generator.generateHigh(it, running), generator.generateTail(it, running)) }.media_id
    }

    /**
     * A cancellation token that never reports cancelled, so the generator always runs to the end.
     */
    private val running = object : MediaIdentityCancellation {
        override val cancelled = false
        override fun ensureAvailable() = Unit
    }

    /** Hash sessions for the tests (SHA-256 cut to 64 bits; the app hands in XXH3). */
    private class Sha : MediaIdXxh3Session {
        /**
         * One digest per session accumulates the streamed updates until digest() is called.
         */
        private val digest = MessageDigest.getInstance("SHA-256")
        override fun update(bytes: ByteArray, offset: Int, length: Int) = digest.update(bytes, offset, length)
        /**
         * ByteBuffer reads big-endian, so the first 8 digest bytes become the Long.
         */
        override fun digest(): Long = ByteBuffer.wrap(digest.digest()).long
        /**
         * A separate MessageDigest keeps one-shot hashing from touching the streaming state.
         */
        override fun hash(bytes: ByteArray): Long = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes)).long
        override fun close() = Unit
    }

    /** Opens RIFF/WAVE as random access and anything else as 1000-byte access units 10 ms apart. */
    private class IdGenerator(reasons: MutableList<String>) :
        MediaIdV32Generator<MediaInput>(MediaIdXxh3Factory { Sha() }, "test", { it.id }, onFullScan = { reasons += it.statusValue }) {
        // Inputs shorter than 4 bytes, or not starting with "RIFF", take the access-unit path.
        override fun openInput(source: MediaInput): MediaIdV32Input =
            if (source.length >= 4 && String(source.read(0, 4), Charsets.ISO_8859_1) == "RIFF") object : MediaIdV32RandomAccessInput {
                override val size = source.length
                override fun readFully(offset: Long, bytes: ByteArray, destinationOffset: Int, length: Int) {
                    source.read(offset, length).copyInto(bytes, destinationOffset)
                }
                override fun close() = Unit
            } else object : MediaIdV32AccessUnitInput {
                /**
                 * Rounds up, so a 2500-byte input has 3 units and a duration of 30000 µs.
                 */
                val units = ((source.length + 999) / 1000).toInt()
                override val durationUs = units * 10_000L
                override val channelCount = 2
                override fun openCursor(sourceTimeUs: Long?) = object : MediaIdV32AccessUnitCursor {
                    // Starts one unit before the one holding sourceTimeUs, so the first advance
                    // lands on it; 25000 µs gives 1, and then 2.
                    var index = ((sourceTimeUs ?: 0L) / 10_000L).toInt() - 1
                    override fun advance() = ++index < units
                    override fun readEncodedBytes() = source.read(index * 1000L, encodedSize)
                    // Only the last unit can be short; for 2500 bytes, unit 2 holds 500.
                    override val encodedSize get() = minOf(1000L, source.length - index * 1000L).toInt()
                    override val presentationTimeUs get() = index * 10_000L
                    override fun close() = Unit
                }
                override fun close() = Unit
            }
    }
}
