/*
 * Reads synthetic media built with TestMedia through Cuegrain and checks each resulting Report:
 * one source per tag kind, its fields, gains, artwork and status, plus diagnostics. The covered
 * formats are cue sheets with referenced files, FLAC, ID3v2 with a LAME header, MP4 item lists,
 * and Ogg with interleaved Opus and Vorbis streams. Mojibake repair is tested with an encoding
 * detector. The last test checks that media ids depend only on audio bytes.
 */
package link.roadio.cuegrain

import java.util.Base64
import link.roadio.cuegrain.TestMedia.atom
import link.roadio.cuegrain.TestMedia.be
import link.roadio.cuegrain.TestMedia.cat
import link.roadio.cuegrain.TestMedia.id3Frame
import link.roadio.cuegrain.TestMedia.id3Text
import link.roadio.cuegrain.TestMedia.ilstData
import link.roadio.cuegrain.TestMedia.input
import link.roadio.cuegrain.TestMedia.latin
import link.roadio.cuegrain.TestMedia.le
import link.roadio.cuegrain.TestMedia.oggPage
import link.roadio.cuegrain.TestMedia.png
import link.roadio.cuegrain.TestMedia.utf8
import link.roadio.cuegrain.ced.CedEncodingDetector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CuegrainJobsTest {
    /**
     * single() makes a test fail when a kind is missing or appears twice, so each lookup also
     * asserts uniqueness.
     */
    private fun Report.source(kind: String) = sources.single { it.kind == kind }
    /**
     * Null when the field is absent, and a failure when it carries more than one value.
     */
    private fun Source.field(name: String) = metadata[name]?.single()
    /**
     * Unit defaults to dB; peaks are looked up with unit "linear" under the same kind and scope.
     */
    private fun Source.gain(kind: String, scope: String, unit: String = "dB") = gains.single { it.kind == kind && it.scope == scope && it.unit == unit }.value

    @Test
    fun readsCueSheetWithReferencedFiles() {
        // CUE times are minutes:seconds:frames at 75 frames per second; the last INDEX line has
        // only two parts.
        val cue = """
            PERFORMER "Band"
            TITLE "Album"
            FILE "disc one.flac" WAVE
              TRACK 01 AUDIO
                TITLE "One"
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Two"
                INDEX 00 02:59:74
                INDEX 01 03:00:00
                INDEX 02 3:00
        """.trimIndent()
        val flac = input(TestMedia.flac("TITLE=Whole disc"), "disc one.flac")
        // The resolver hands back the FLAC only for the exact cue source and file reference, and
        // null for anything else.
        val reports = Cuegrain().readWithReferences(input(utf8(cue), "album.cue"), "cue") { cueSource, ref ->
            flac.takeIf { cueSource == "album.cue" && ref.path == "disc one.flac" }
        }

        val sheet = reports[0].source("cue")
        assertEquals(listOf("Band", "Album"), listOf(sheet.field("albumArtist"), sheet.field("album")))
        assertEquals("disc one.flac", sheet.files.single().resolvedInput)
        // Each report holds its own sources: the first report is the cue sheet and the second is
        // the referenced FLAC.
        val (one, two) = sheet.entries
        assertEquals(listOf(1, 2), listOf(one.number, two.number))
        assertEquals("One", one.tags.single().value)
        assertEquals(MediaTime(0, 75), one.start!!.time)
        // Track one ends where track two's INDEX 00 begins: 02:59:74 is 2*60*75 + 59*75 + 74 =
        // 13499 frames.
        assertEquals(MediaTime(2 * 60 * 75 + 59 * 75 + 74, 75), one.end!!.time)
        assertEquals("next-index", one.endReason)
        // Track two starts at INDEX 01, 03:00:00, which is 180*75 = 13500 frames, not at its
        // pregap.
        assertEquals(MediaTime(180 * 75, 75), two.start!!.time)
        // The malformed INDEX 02 is dropped, so only indexes 0 and 1 remain.
        assertEquals(listOf(0, 1), two.indexes.map { it.number })
        // The broken INDEX line is a diagnostic at its line; the sheet is still read.
        assertEquals(listOf("CUE_SYNTAX" to "11"), reports[0].diagnostics.map { it.code to it.location })
        // A diagnostic lowers the status to partial while the entries are still returned.
        assertEquals("partial", reports[0].status)
        assertEquals("Whole disc", reports[1].source("vorbis").field("title"))
        assertEquals(2, reports.size)
    }

    @Test
    fun readsFlacTagsAndPicture() {
        val report = Cuegrain().read(input(TestMedia.flac("TITLE=Song", "ARTIST=Band", "ALBUM=Album", "TRACKNUMBER=4",
            "REPLAYGAIN_TRACK_GAIN=-6.5 dB", "REPLAYGAIN_TRACK_PEAK=0.9")))
        val vorbis = report.source("vorbis")
        assertEquals(listOf("Song", "Band", "Album", "4"), listOf("title", "artist", "album", "trackNumber").map { vorbis.field(it) })
        assertEquals(-6.5, vorbis.gain("replaygain", "track"), 0.0)
        // The peak is a second gain with the same kind and scope, told apart only by its linear
        // unit.
        assertEquals(0.9, vorbis.gain("replaygain", "track", "linear"), 0.0)
        assertEquals("441000", report.source("flac").attributes["totalSamples"])
        assertArrayEquals(png, report.source("flac.picture").artwork.single().readBytes())
        assertEquals("ok", report.status)
    }

    @Test
    fun readsId3v2AndLameHeader() {
        // The TXXX frame is an encoding byte, then a description and value split by a NUL; APIC
        // adds a MIME string, a picture type and an empty description before the image.
        val report = Cuegrain().read(input(TestMedia.mp3(id3Text("TIT2", "Song"), id3Text("TPE1", "Band"), id3Text("TALB", "Album"),
            id3Text("TRCK", "2/10"), id3Frame("TXXX", cat(byteArrayOf(0), latin("REPLAYGAIN_ALBUM_GAIN\u0000-3.20 dB"))),
            id3Frame("APIC", cat(byteArrayOf(0), latin("image/png\u0000"), byteArrayOf(3, 0), png)))))
        val id3 = report.source("id3")
        assertEquals(listOf("Song", "Band", "Album", "2/10"), listOf("title", "artist", "album", "trackNumber").map { id3.field(it) })
        assertEquals(-3.2, id3.gain("replaygain", "album"), 0.0)
        assertArrayEquals(png, id3.artwork.single().readBytes())
        val lame = report.source("lame")
        // The LAME values come from the header that TestMedia.mp3 writes, not from the ID3 frames.
        assertEquals(listOf(-6.5, -7.0, 0.5), listOf(lame.gain("lame", "track"), lame.gain("lame", "album"), lame.gain("lame", "track", "linear")))
        assertEquals("3", lame.attributes["LAME.trackGainOriginator"])
        assertEquals("ok", report.status)
    }

    @Test
    fun readsMp4ItemList() {
        // The freeform atom is matched by its mean and name strings; each is preceded by four
        // version and flag bytes.
        val freeform = atom("----", atom("mean", ByteArray(4), latin("com.apple.iTunes")), atom("name", ByteArray(4), latin("REPLAYGAIN_TRACK_GAIN")),
            ilstData(1, latin("-4.00 dB")))
        // The trkn payload packs track 3 into a four-byte field, then total 12 and two padding
        // bytes, giving "3/12".
        val report = Cuegrain().read(input(TestMedia.mp4(atom("©nam", ilstData(1, utf8("Sång"))), atom("©ART", ilstData(1, utf8("Band"))),
            atom("©alb", ilstData(1, utf8("Album"))), atom("trkn", ilstData(0, cat(be(3, 4), be(12, 2), be(0, 2)))), freeform, atom("covr", ilstData(14, png)))))
        val mp4 = report.source("mp4")
        assertEquals(listOf("Sång", "Band", "Album", "3/12"), listOf("title", "artist", "album", "trackNumber").map { mp4.field(it) })
        assertEquals(-4.0, mp4.gain("replaygain", "track"), 0.0)
        assertEquals("image/png", mp4.artwork.single().mimeType)
        assertArrayEquals(png, mp4.artwork.single().readBytes())
        assertEquals("ok", report.status)
    }

    @Test
    fun readsOggOpusAndVorbisStreams() {
        val art = "METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(TestMedia.picture(png))
        // OpusHead fields: version 1, two channels, pre-skip 312, 48000 Hz, output gain -256 and
        // mapping family 0.
        val opusHead = cat(latin("OpusHead"), byteArrayOf(1, 2), le(312, 2), le(48000, 4), le(-256, 2), byteArrayOf(0))
        val vorbisId = cat(byteArrayOf(1), latin("vorbis"), ByteArray(23))
        val ogg = cat(oggPage(1, 0, 2, opusHead), oggPage(2, 0, 2, vorbisId),
            oggPage(1, 1, 0, cat(latin("OpusTags"), TestMedia.vorbisComment("TITLE=Opus song", "TRACKNUMBER=1", "R128_TRACK_GAIN=-512", art))),
            oggPage(2, 1, 0, cat(byteArrayOf(3), latin("vorbis"), TestMedia.vorbisComment("TITLE=Vorbis song", "ALBUM=Album"), byteArrayOf(1))))
        val report = Cuegrain().read(input(ogg))
        // The output gain is Q7.8 fixed point: -256 / 256 = -1.0 dB.
        assertEquals(-1.0, report.source("opus").gain("opus-header", "output"), 0.0)
        // Both streams report their comments as kind vorbis, and the Opus stream's come first.
        val (opus, vorbis) = report.sources.filter { it.kind == "vorbis" }
        assertEquals(listOf("opus", "Opus song", "1"), listOf(opus.attributes["codec"], opus.field("title"), opus.field("trackNumber")))
        // R128_TRACK_GAIN is also Q7.8: -512 / 256 = -2.0 dB.
        assertEquals(-2.0, opus.gain("r128", "track"), 0.0)
        assertArrayEquals(png, opus.artwork.single().readBytes())
        assertEquals(listOf("vorbis", "Vorbis song", "Album"), listOf(vorbis.attributes["codec"], vorbis.field("title"), vorbis.field("album")))
        assertEquals("ok", report.status)
    }

    @Test
    fun repairsRussianAndWesternMojibake() {
        // Repair needs both the detector and repairMojibake in ParseOptions.
        val cuegrain = Cuegrain(ParseOptions(detector = CedEncodingDetector(), repairMojibake = true))
        fun read(vararg fields: String) = cuegrain.read(input(TestMedia.flac(*fields, art = null))).source("vorbis")
        // Windows-1251 bytes shown as Latin-1, and UTF-8 bytes shown as Latin-1.
        val russian = read("TITLE=Ïðèâåò ìèð", "ARTIST=Ãðóïïà êðîâè", "TRACKNUMBER=1")
        assertEquals(listOf("Привет мир", "Группа крови"), listOf(russian.field("title"), russian.field("artist")))
        val western = read("TITLE=CafÃ© au lait", "ARTIST=MÃ¼ller & FrÃ¨res")
        assertEquals(listOf("Café au lait", "Müller & Frères"), listOf(western.field("title"), western.field("artist")))
        // Plain ASCII must come back unchanged, so repair does not touch text that already decodes
        // correctly.
        assertEquals("Ordinary title", read("TITLE=Ordinary title").field("title"))
    }

    @Test
    fun mediaIdOfWaveAndAccessUnits() {
        val pcm = TestMedia.noise(1, 40_000)
        val wave = TestMedia.identify(input(TestMedia.wave(pcm), "a.wav"))
        // Tags in other chunks are not audio.
        assertEquals(wave, TestMedia.identify(input(TestMedia.wave(pcm, TestMedia.chunk("LIST", latin("INFOtitle"))), "b.wav")))
        // A one-byte change in the last sample must change the id.
        assertNotEquals(wave, TestMedia.identify(input(TestMedia.wave(pcm.copyOf().also { it[39_999]++ }))))

        val units = TestMedia.noise(2, 600_000).also { it[0] = 'X'.code.toByte() }
        val reasons = mutableListOf<String>()
        val encoded = TestMedia.identify(input(units), reasons)
        // An input with the same bytes but another name gets the same id, and neither read records
        // a reason.
        assertEquals(encoded, TestMedia.identify(input(units.copyOf(), "copy"), reasons))
        assertEquals(emptyList<String>(), reasons)
        val changed = TestMedia.identify(input(units.copyOf().also { it[500_000]++ }))
        // A change deep in the data leaves high unchanged and alters only low.
        assertEquals(encoded.high, changed.high)
        assertNotEquals(encoded.low, changed.low)
        // A change at byte 1 alters high, so the two halves respond to different parts of the
        // data.
        assertNotEquals(encoded.high, TestMedia.identify(input(units.copyOf().also { it[1]++ })).high)
    }
}
