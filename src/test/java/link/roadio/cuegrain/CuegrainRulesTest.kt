/*
 * Checks Cuegrain's parsing rules on small in-memory files: which reader a byte prefix selects,
 * how Limits end or trim a parse, which faults become diagnostics and which are thrown, and how
 * legacy CUE text gets its charset. Each case builds its bytes with TestMedia, wraps them with
 * input and parses them through a fresh Cuegrain. The outline helper folds a Report into its
 * status, its source kinds and its diagnostic codes, so one assertEquals checks all three.
 */
package link.roadio.cuegrain

import java.io.IOException
import java.util.concurrent.CancellationException
import link.roadio.cuegrain.TestMedia.id3Frame
import link.roadio.cuegrain.TestMedia.id3Text
import link.roadio.cuegrain.TestMedia.input
import link.roadio.cuegrain.TestMedia.utf8
import link.roadio.cuegrain.ced.CedEncodingDetector
import link.roadio.cuegrain.identity.MediaIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CuegrainRulesTest {
    private fun Report.outline() = Triple(status, sources.map { it.kind }, diagnostics.map { it.code })

    @Test
    fun readerIsChosenByLeadingBytes() {
        // Eight zero samples in a RIFF/WAVE file give no readable metadata, so the result is an
        // error with no sources and a single FORMAT_UNSUPPORTED.
        assertEquals(Triple("error", emptyList<String>(), listOf("FORMAT_UNSUPPORTED")), Cuegrain().read(input(TestMedia.wave(ByteArray(8)))).outline())
        // CUE text is only taken on the "cue" hint.
        assertEquals("FORMAT_UNSUPPORTED", Cuegrain().read(input(utf8("TRACK 01 AUDIO"))).diagnostics.single().code)
        // A bare MPEG audio frame (no ID3v2 tag) still reaches the LAME header.
        assertEquals(Triple("ok", listOf("lame"), emptyList<String>()), Cuegrain().read(input(TestMedia.lameFrame())).outline())
    }

    @Test
    fun limitsEndOrTrimTheParse() {
        fun read(limits: Limits, bytes: ByteArray, hint: String? = null) = Cuegrain(ParseOptions(limits = limits)).read(input(bytes), hint)
        val mp3 = TestMedia.mp3(id3Text("TIT2", "Song"), id3Frame("APIC", TestMedia.cat(byteArrayOf(0), TestMedia.latin("image/png\u0000"), byteArrayOf(3, 0), TestMedia.png)))
        // The tag's frames come to 15 + 39 bytes, and with 16 bytes of padding that is 70 bytes,
        // above the 64 allowed, so the whole parse ends with no sources.
        assertEquals(Triple("error", emptyList<String>(), listOf("LIMIT_BYTES")), read(Limits(metadataBytes = 64), mp3).outline())
        val cue = utf8("TRACK 01 AUDIO\nINDEX 01 00:00:00\nINDEX 02 x\nINDEX 03 y\nINDEX 04 z\n")
        // The sheet holds three malformed INDEX lines, but with room for two diagnostics the first
        // is kept and the second slot reports the cap.
        assertEquals(listOf("CUE_SYNTAX", "LIMIT_DIAGNOSTICS"), read(Limits(diagnostics = 2), cue, "cue").diagnostics.map { it.code })
        // The sheet is 66 bytes long and its first line alone already uses the 15-byte budget, so
        // the parse yields no sources.
        assertEquals(Triple("error", emptyList<String>(), listOf("LIMIT_TEXT")), read(Limits(textBytes = 15), cue, "cue").outline())
    }

    @Test
    fun faultsBecomeDiagnosticsAndOnlyInputFailuresEscalate() {
        // A bad frame drops only itself.
        val mp3 = Cuegrain().read(input(TestMedia.mp3(id3Frame("TIT2", byteArrayOf(9, 'x'.code.toByte())), id3Text("TPE1", "Band"))))
        // Encoding byte 9 makes TIT2 unreadable, so only that frame is dropped, the status is
        // partial and both readers still report.
        assertEquals(Triple("partial", listOf("id3", "lame"), listOf("ID3_FRAME_INVALID")), mp3.outline())
        assertEquals("Band", mp3.sources[0].metadata["artist"]?.single())
        // A Vorbis comment that promises more fields than it holds.
        val flac = TestMedia.flac("TITLE=x").also { it[8 + 34 + 4 + 4 + 6] = 5 }
        assertEquals(Triple("error", emptyList<String>(), listOf("METADATA_TRUNCATED")), Cuegrain().read(input(flac)).outline())
        // A file cut short is an input failure: reported by read, thrown by acquire.
        val cut = input(TestMedia.flac("TITLE=x").let { it.copyOf(it.size - 4) })
        assertEquals("INPUT_IO", Cuegrain().read(cut).diagnostics.single().code)
        assertThrows(IOException::class.java) { Cuegrain().acquire(cut) { MediaIdentity(1) } }
        // Cancellation is thrown from read rather than reported as a diagnostic.
        assertThrows(CancellationException::class.java) { Cuegrain(ParseOptions(cancelled = { true })).read(input(flac)) }
    }

    @Test
    fun legacyCueTextNeedsACharsetOrAReliableDetection() {
        val sheet = "TITLE \"Альбом\"\nFILE \"a.wav\" WAVE\nTRACK 01 AUDIO\nINDEX 01 00:00:00\n"
        val cp1251 = input(sheet.toByteArray(charset("windows-1251")), "a.cue")
        // Without a BOM, a charset or a detector, the Windows-1251 bytes are refused, and
        // ENCODING_REQUIRED is the only diagnostic.
        assertEquals(listOf("ENCODING_REQUIRED"), Cuegrain().read(cp1251, "cue").diagnostics.map { it.code })
        fun read(options: ParseOptions, bytes: MediaInput = cp1251) = Cuegrain(options).read(bytes, "cue").sources.single().let {
            listOf(it.metadata["album"]?.single(), it.attributes["charset"], it.attributes["encodingBasis"])
        }
        assertEquals(listOf("Альбом", "windows-1251", "ced"), read(ParseOptions(detector = CedEncodingDetector())))
        assertEquals(listOf("Альбом", "windows-1251", "explicit"), read(ParseOptions(charset = "windows-1251")))
        // The FF FE prefix is a UTF-16LE byte order mark, which settles the charset even with
        // default options.
        val utf16 = input(byteArrayOf(0xff.toByte(), 0xfe.toByte()) + sheet.toByteArray(Charsets.UTF_16LE))
        assertEquals(listOf("Альбом", "UTF-16LE", "bom"), read(ParseOptions(), utf16))
    }
}
