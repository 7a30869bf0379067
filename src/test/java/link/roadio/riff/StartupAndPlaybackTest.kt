/*
 * Checks two startup wirings under Robolectric: that the manifest's application is RiffApplication
 * and logs its entry, and that StockPlayback's renderers and the extractor factory route MP4 Opus
 * through the gapless parts. The second test then drives OpusMp4GaplessTrack directly. It hands
 * the track a duration and an Opus Format, and a recording TrackOutput captures the one format the
 * track passes on, so the test can check what the rewrite kept and what it changed.
 */
package link.roadio.riff

import android.os.Handler
import android.os.Looper
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.extractor.TrackOutput
import link.roadio.riff.playback.Mp4OpusEditTrim
import link.roadio.riff.playback.OpusMp4GaplessExtractor
import link.roadio.riff.playback.OpusMp4GaplessExtractors
import link.roadio.riff.playback.OpusMp4GaplessTrack
import link.roadio.riff.playback.PlaybackAudioRenderer
import link.roadio.riff.playback.StockPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartupAndPlaybackTest {
    @Test
    fun applicationFromManifestTracesItsEntry() {
        assertTrue(RuntimeEnvironment.getApplication() is RiffApplication)
        // ShadowLog keeps the messages sent through android.util.Log, so the entry trace can still
        // be read after startup.
        assertTrue(ShadowLog.getLogsForTag("RiffStartup").any { it.msg.startsWith("application_entry") })
    }

    @Test
    fun stockPlaybackRoutesMp4OpusThroughGaplessParts() {
        val app = RuntimeEnvironment.getApplication()
        // The two trailing lambdas are the text and metadata outputs of Media3's createRenderers.
        // No listener does anything, because only the renderer types are counted.
        val renderers = StockPlayback.renderers(app).createRenderers(
            Handler(Looper.getMainLooper()),
            object : VideoRendererEventListener {},
            object : AudioRendererEventListener {},
            {},
            {},
        )
        assertEquals(1, renderers.count { it is PlaybackAudioRenderer })
        assertEquals(1, OpusMp4GaplessExtractors().createExtractors().count { it is OpusMp4GaplessExtractor })

        val seen = mutableListOf<Format>()
        val track = OpusMp4GaplessTrack(object : TrackOutput {
            override fun format(format: Format) { seen += format }
            // This claims every offered byte without reading it, since only the format calls
            // matter to this test.
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) = length
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = Unit
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
        })
        val header = "OpusHead".toByteArray() + byteArrayOf(1, 2, 0x38, 1, -128, -69, 0, 0, 0, 0, 0)
        track.durationUs(1_000_000)
        track.format(
            Format.Builder().setSampleMimeType(MimeTypes.AUDIO_OPUS).setSampleRate(48000).setChannelCount(2)
                .setEncoderDelay(312).setMaxInputSize(1000).setInitializationData(listOf(header)).build()
        )
        // single() also checks that the track passed on exactly one format.
        val rewritten = seen.single()
        assertSame(Mp4OpusEditTrim, rewritten.customData)
        // The header passed in has nonzero bytes at indices 10 and 11. The rewrite must leave
        // their sum at zero, while the Format keeps its encoderDelay of 312.
        assertEquals(0, rewritten.initializationData[0][10] + rewritten.initializationData[0][11])
        assertEquals(312, rewritten.encoderDelay)
    }
}
