/*
 * Wraps a cuetree MetadataReader for Android: each read goes through an AdmittedMetadataReader
 * built from an admission check of the media input and the wrapped reader, whose observation is
 * rewritten by a tag projection that uses a bundled genre matcher. The admission scanner is the
 * only member released by close.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context

import java.io.IOException

import link.roadio.cuegrain.MediaInput
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.CuegrainMetadataReader
import link.roadio.cuetree.MetadataReader
import link.roadio.cuetree.Observation
import link.roadio.riff.indexer.android.level1.AdmittedAudio
import link.roadio.riff.indexer.android.level1.AndroidGenreMatcher
import link.roadio.riff.indexer.android.level1.AndroidSourceAdmission
import link.roadio.riff.indexer.android.library.AndroidGnreRepository
import link.roadio.riff.indexer.android.tags.AndroidCedEncodingDetector
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.indexer.level1.GenreMatcher
import link.roadio.riff.indexer.level1.Level1ScanResult

class AndroidCuetreeMetadataReader(
    context: Context,
    private val delegate: MetadataReader = CuegrainMetadataReader(),
    scanWorkers: Int = 1,
) : MetadataReader, AutoCloseable {
    private val admission = AndroidSourceAdmission(context, maxConcurrentProbes = scanWorkers)
    /**
     * Loaded eagerly at construction from the buffer returned after installBundled, so building
     * this reader does that work on the calling thread.
     */
    private val matcher: GenreMatcher = AndroidGenreMatcher.load(
        context,
        AndroidGnreRepository(context).installBundled().buffer,
    )
    private val projection = CuetreeTagProjection(
        matcher = matcher,
        detector = AndroidCedEncodingDetector,
    )
    /**
     * Inside the lambda, delegate means this class's delegate property, not the parameter being
     * named, so observations come back already projected.
     */
    private val reader =
        AdmittedMetadataReader(
            metadata = { input, hint, cancellation -> projection.project(delegate.read(input, hint, cancellation)) },
            admit = ::admit,
        )

    override fun read(
        input: MediaInput,
        hint: String,
        cancellation: Cancellation,
    ): Observation = reader.read(input, hint, cancellation)

    /**
     * The delegate reader is not closed here.
     */
    override fun close() {
        admission.close()
    }

    /**
     * The input id fills both SourceMedia fields; cancellation is read live through the signal on
     * each check.
     */
    private fun admit(
        input: MediaInput,
        cancellation: Cancellation,
    ): AdmittedAudio {
        // Forwards the cuetree cancellation state to the admission scan.
        val signal = object : CancellationSignal {
            override val cancelled: Boolean
                get() = cancellation.isCancelled
            override fun ensureAvailable() = cancellation.check()
        }
        // As an expression with no else, this when compiles only while these branches cover every
        // Level1ScanResult case, and both failure cases become an IOException.
        return when (
            val result =
                admission.inspect(
                    source = SourceMedia(input.id, input.id),
                    cancellation = signal,
                )
        ) {
            is Level1ScanResult.Success -> result.value
            Level1ScanResult.SourceUnavailable -> throw IOException("Audio source unavailable during admission")
            Level1ScanResult.ContentScanFailed -> throw IOException("Audio source is not handled by the playback stack")
        }
    }
}
