/*
 * Exercises the JNI-backed analysis. For ReplayGainNativeAnalyzer it checks integrated loudness
 * from float input, from 16-bit input, and from split analyzers pooled together, plus its refusal
 * of too little audio and of partial frames. For Level2AudioFeatures.computeLogMel it checks where
 * each excerpt's energy lands and how many floats come back.
 */
package link.roadio.riff.indexer.android

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import link.roadio.riff.indexer.android.level2.Level2AudioFeatures
import link.roadio.riff.indexer.android.replaygain.ReplayGainNativeAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, like every test that loads the JNI libraries: a library loads into one class loader only.
@RunWith(RobolectricTestRunner::class)
class NativeAnalysisTest {
    /**
     * The samples are interleaved stereo: it / 2 is the frame index, so both channels of a frame
     * get the same sample. Six seconds at 48 kHz give 576,000 floats.
     */
    private fun stereoSine(seconds: Double, rate: Int = 48_000) =
        FloatArray((seconds * rate).toInt() * 2) { 0.1f * sin(2 * PI * 997 * (it / 2) / rate).toFloat() }

    @Test
    fun replayGainMeasuresIntegratedLoudnessFromFloatsPcmAndSeveralWindows() {
        val sine = stereoSine(6.0)
        val whole = ReplayGainNativeAnalyzer(2, 48_000).use { it.add(sine); it.finish() }
        // A 997 Hz sine at amplitude 0.1 in both channels is -20 LUFS.
        assertEquals(-20.0, whole, 0.2)

        val pcm = ByteBuffer.allocateDirect(sine.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        sine.forEach { pcm.putShort((it * 32767).toInt().toShort()) }
        val fromPcm = ReplayGainNativeAnalyzer(2, 48_000).use {
            // Each 16-bit sample takes two bytes. The count passed here, sine.size / 2, equals the
            // 288,000 frames of the 6-second sine.
            it.addPcm(pcm, 0, sine.size / 2, AudioFormat.ENCODING_PCM_16BIT)
            it.finish()
        }
        assertEquals(whole, fromPcm, 0.05)

        val halves = listOf(ReplayGainNativeAnalyzer(2, 48_000), ReplayGainNativeAnalyzer(2, 48_000))
        halves[0].add(sine.copyOfRange(0, sine.size / 2))
        halves[1].add(sine.copyOfRange(sine.size / 2, sine.size))
        // finishMultiple pools the two 3-second halves into one measurement, which must match the
        // whole. These analyzers are closed by hand because no use block owns them.
        assertEquals(whole, ReplayGainNativeAnalyzer.finishMultiple(halves), 0.05)
        halves.forEach { it.close() }
    }

    @Test
    fun tooLittleAudioHasNoIntegratedLoudnessAndPartialFramesAreRefused() {
        ReplayGainNativeAnalyzer(2, 48_000).use { analyzer ->
            analyzer.add(stereoSine(0.1))
            val failure = assertThrows(IllegalArgumentException::class.java) { analyzer.finish() }
            assertTrue(failure.message!!.contains("Integrated loudness is unavailable"))
            // Three floats are not a whole number of two-channel frames.
            assertThrows(IllegalStateException::class.java) { analyzer.add(FloatArray(3)) }
        }
    }

    @Test
    fun logMelPutsEachExcerptsEnergyInItsOwnBands() {
        val excerpt = Level2AudioFeatures.EXCERPT_SAMPLES
        // Three excerpts run back to back: silence, then 500 Hz, then 8 kHz, each sine built at a
        // 32 kHz rate.
        val pcm = FloatArray(excerpt * 3)
        for (i in 0 until excerpt) {
            pcm[excerpt + i] = 0.5f * sin(2 * PI * 500 * i / 32_000).toFloat()
            pcm[2 * excerpt + i] = 0.5f * sin(2 * PI * 8_000 * i / 32_000).toFloat()
        }
        val mel = Level2AudioFeatures.computeLogMel(pcm)
        fun loudestBand(excerptIndex: Int, frame: Int): Int {
            // Values are laid out excerpt by excerpt, then frame by frame, with each frame holding
            // MEL_BINS bands.
            val start = (excerptIndex * Level2AudioFeatures.FRAMES + frame) * Level2AudioFeatures.MEL_BINS
            return (0 until Level2AudioFeatures.MEL_BINS).maxBy { mel[start + it] }
        }
        assertTrue(mel.take(Level2AudioFeatures.MEL_BINS * Level2AudioFeatures.FRAMES).all { it < -11f })
        assertTrue(loudestBand(1, 500) < 20)
        assertTrue(loudestBand(2, 500) > 40)
        assertEquals(Level2AudioFeatures.LOG_MEL_FLOAT_COUNT, mel.size)
        assertThrows(IllegalArgumentException::class.java) { Level2AudioFeatures.computeLogMel(FloatArray(10)) }
    }
}
