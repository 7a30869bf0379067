package link.roadio.riff.indexer.android.level2

import android.media.AudioFormat
import android.media.MediaFormat
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin
import link.roadio.riff.indexer.android.TrackExtractor
import link.roadio.riff.indexer.android.addDecoder
import link.roadio.riff.indexer.android.cuetree.AndroidCuetreeGenres
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.indexer.core.model.SourceMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TrackExtractor::class])
class Level2AnalysisTest {
    private val never = object : CancellationSignal {
        override val cancelled = false
        override fun ensureAvailable() = Unit
    }

    /**
     * 60 s of a 1 kHz sine at half scale as an MP3 track whose access units are 1024 frames of
     * 48 kHz stereo 16-bit PCM, and the device's MP3 decoder as a codec that turns each input
     * buffer into PCM with [decode], taking a millisecond a buffer.
     */
    private fun sineTrack(path: String, decode: (ByteBuffer, ByteBuffer) -> Unit) {
        val frames = 1024
        val units = (0 until 60 * 48_000 / frames).map { unit ->
            val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            repeat(frames) {
                val sample = (16_384 * sin(2 * PI * 1_000 * (unit * frames + it) / 48_000)).toInt().toShort()
                pcm.putShort(sample).putShort(sample)
            }
            unit * frames * 1_000_000L / 48_000 to pcm.array()
        }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48_000, 2).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            setLong(MediaFormat.KEY_DURATION, 60_000_000L)
        }
        TrackExtractor.tracks[path] = TrackExtractor.Track(format, units)
        addDecoder(MP3_DECODER, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48_000, 2)) { input, output ->
            SystemClock.sleep(1)
            decode(input, output)
        }
    }

    private fun decodeSine(decode: (ByteBuffer, ByteBuffer) -> Unit): Pair<DecodedLevel2Audio, List<Int?>> {
        sineTrack("/music/sine.mp3", decode)
        val batchSizes = mutableListOf<Int?>()
        val audio = AndroidAudioExcerptDecoder(RuntimeEnvironment.getApplication(), onBatchSizeChanged = { batchSizes += it }).use {
            it.decode(SourceMedia("/music/sine.mp3", "sine.mp3"), 7L, needsLoudness = true, needsAi = true, cancellation = never)
        }
        // Three 10 s excerpts resampled to 32 kHz mono, each still a 1 kHz tone: 2,000 zero crossings a second.
        assertTrue(audio.aiUsable)
        assertEquals(Level2AudioFeatures.PCM_FLOAT_COUNT, audio.pcm.size)
        for (excerpt in 0 until 3) {
            val slice = audio.pcm.copyOfRange(excerpt * 320_000, (excerpt + 1) * 320_000)
            val crossings = slice.toList().zipWithNext().count { (a, b) -> (a < 0f) != (b < 0f) }
            assertEquals(20_000.0, crossings.toDouble(), 100.0)
            assertEquals(0.5f, slice.max(), 0.01f)
        }
        // A half-scale sine in both channels is -6 LUFS.
        assertEquals(-6.0, audio.integratedLufs!!, 0.3)
        return audio to batchSizes
    }

    @Test(timeout = 120_000)
    fun level2AnalysisDecodesExcerptsAndScoresThemWithTheModelPackage() {
        val context = RuntimeEnvironment.getApplication()
        val (audio, batchSizes) = decodeSine { input, output -> output.put(input) }
        // Once its batched PCM matched the single-unit references, the decoder took two units an input.
        assertTrue(2 in batchSizes)

        Level2ModelPackage.load(context).use { model ->
            val raw = model.infer(Level2AudioFeatures.computeLogMel(audio.pcm))
            val record = model.postprocess(MediaId(1L, 2L), raw).record
            assertEquals(MediaId(1L, 2L), record.mediaId)
            listOf(record.pteConfidence, record.arousalConfidence, record.valenceConfidence).forEach {
                assertTrue(it!! in 0f..1f)
            }
            assertTrue(listOf(record.pte, record.arousal, record.valence).all { it!! in -1f..1f })
            // Its genres are ones the genre table names for the player.
            val named = AndroidCuetreeGenres.displayMap(context)
            assertTrue(record.genres.isNotEmpty() && record.genres.all { it.confidence >= 0.5f && it.genreId in named })
        }
        // The model is mapped only when its bytes hash to the listed XXH3; any other sum is refused.
        val listed = context.assets.json("level2/XXH3SUMS.json").getJSONObject(MODEL.substringAfter('/')).getString("xxh3")
        assertEquals(context.assets.open(MODEL).use { it.readBytes().size }, context.assets.mapAndValidate(MODEL, listed).capacity())
        val other = listed.dropLast(1) + if (listed.last() == '0') '1' else '0'
        val refused = assertThrows(IllegalArgumentException::class.java) { context.assets.mapAndValidate(MODEL, other) }
        assertEquals("Level2 model checksum mismatch", refused.message)
    }

    @Test
    fun postprocessCalibratesTheEnsembleSpreadAndKeepsGenresFromTheirThreshold() {
        val raw = Level2RawOutput(
            // Rows are pte, arousal and valence; columns the three ensemble members.
            values = arrayOf(floatArrayOf(0.2f, 0.4f, 0.6f), floatArrayOf(3f, 3f, 3f), floatArrayOf(0f, 0f, 0f)),
            logVariances = arrayOf(FloatArray(3) { ln(0.01f) }, FloatArray(3) { -100f }, FloatArray(3) { 50f }),
            genreLogits = Array(3) { member ->
                FloatArray(87) { genre ->
                    when (genre) {
                        4 -> 0f
                        9 -> if (member < 2) 2f else -2f
                        2 -> -0.1f
                        else -> -10f
                    }
                }
            },
            inferenceMillis = 1L,
        )
        val record = Level2ModelPackage.load(RuntimeEnvironment.getApplication()).use {
            it.postprocess(MediaId(3L), raw).record
        }
        // Spread sqrt(0.01 + 0.0267) = 0.19 calibrates to an error of 0.22, so confidence 0.89.
        assertEquals(0.4f, record.pte!!, 1e-6f)
        assertEquals(0.8888f, record.pteConfidence!!, 1e-4f)
        // Means clamp to 1, and log variances to the calibrators' bounds [-8, 2].
        assertEquals(1f, record.arousal!!, 0f)
        assertEquals(0.9668f, record.arousalConfidence!!, 1e-4f)
        assertEquals(0.5f, record.valenceConfidence!!, 1e-6f)
        // The member mean of each genre's sigmoid is kept from its threshold 0.5 on, by genre id
        // (output n is genre -100000 - n).
        assertEquals(listOf(-100_009L, -100_004L), record.genres.map { it.genreId })
        assertEquals(0.6269f, record.genres[0].confidence, 1e-4f)
        assertEquals(0.5f, record.genres[1].confidence, 1e-6f)
    }

    @Test(timeout = 120_000)
    fun aDecoderWhoseBatchedPcmDiffersStaysAtOneAccessUnitAnInput() {
        // This decoder decodes only the first access unit of each input buffer.
        val (_, batchSizes) = decodeSine { input, output ->
            output.put(input.duplicate().apply { limit(position() + minOf(remaining(), 4_096)) })
            input.position(input.limit())
        }
        assertTrue(1 in batchSizes && batchSizes.none { it != null && it > 1 })
    }

    private companion object {
        const val MP3_DECODER = "c2.android.mp3.decoder"
        const val MODEL = "level2/riff-level2-efficientat-muse-v5.tflite"
    }
}
