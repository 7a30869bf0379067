package link.roadio.riff.indexer.android.level1

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import link.roadio.cuegrain.TestMedia
import link.roadio.riff.indexer.android.media.AndroidDecoderHint
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.indexer.level1.Level1ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Level-1 admission of a source through Media3, within its read budget. */
@RunWith(RobolectricTestRunner::class)
class SourceAdmissionTest {
    @get:Rule val folder = TemporaryFolder()

    private fun file(name: String, bytes: ByteArray) = File(folder.root, name).apply { writeBytes(bytes) }

    private fun inspect(
        file: File,
        maxReadBytes: Long = 1L shl 26,
        cancelled: Boolean = false,
    ): Level1ScanResult<AdmittedAudio> =
        AndroidSourceAdmission(RuntimeEnvironment.getApplication(), maxReadBytes = maxReadBytes).use { admission ->
            // Admission blocks, so it refuses the main thread.
            val result = Executors.newSingleThreadExecutor().submit<Level1ScanResult<AdmittedAudio>> {
                admission.inspect(SourceMedia(Uri.fromFile(file).toString(), file.name), object : CancellationSignal {
                    override val cancelled = cancelled
                    override fun ensureAvailable() { if (cancelled) throw CancellationException() }
                })
            }
            // Media3 reports back on the main looper, which runs (and moves the clock) only as the test idles it.
            while (!result.isDone) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            result.get()
        }

    private fun wave() = file("one.wav", TestMedia.wave(TestMedia.noise(1, 176_400)))

    @Test
    fun admitsPlayableAudioAndTellsUnreadableFromUnplayable() {
        // A second of 16-bit stereo PCM, hinted by its track's format.
        val pcm = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setSampleRate(44_100).setChannelCount(2).build()
        assertEquals(Level1ScanResult.Success(AdmittedAudio(AndroidDecoderHint.from(pcm), 1_000_000L)), inspect(wave()))
        assertEquals(Level1ScanResult.ContentScanFailed, inspect(file("noise.mp3", TestMedia.noise(3, 20_000))))
        assertEquals(Level1ScanResult.SourceUnavailable, inspect(File(folder.root, "missing.wav")))
        assertTrue(runCatching { inspect(wave(), cancelled = true) }.exceptionOrNull()?.cause is CancellationException)
    }

    @Test
    fun probesStopAtTheReadBudgetAndAtAnOversizedId3Tag() {
        assertEquals(Level1ScanResult.SourceUnavailable, inspect(wave(), maxReadBytes = 16))
        // A syncsafe size of 127 MiB claims more than the 16 MiB metadata budget (and the file).
        val oversized = TestMedia.cat(TestMedia.latin("ID3"), byteArrayOf(3, 0, 0, 0x3f, 0x7f, 0x7f, 0x7f), TestMedia.lameFrame())
        assertEquals(Level1ScanResult.SourceUnavailable, inspect(file("big.mp3", oversized)))
    }
}
