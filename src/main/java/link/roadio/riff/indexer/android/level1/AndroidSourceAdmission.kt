/*
 * Decides whether a source can be admitted by probing it with a Media3 MetadataRetriever and
 * requiring at least one audio track whose format some audio renderer fully handles. Each inspect
 * call wraps every data source in a shared read budget and deadline, retrieves track groups, and
 * picks a supported format on a dedicated handler thread. It then fetches the duration on a
 * best-effort basis. Failures map to SourceUnavailable for I/O or security errors and to
 * ContentScanFailed for parse errors or when no track is playable. The worker thread and renderer
 * list are created lazily and are released together by close.
 */
package link.roadio.riff.indexer.android.level1

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererCapabilitiesList
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.inspector.MetadataRetriever
import link.roadio.riff.indexer.android.media.AndroidDecoderHint
import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia
import link.roadio.riff.indexer.level1.Level1ScanResult
import link.roadio.riff.indexer.level1.Level1SourceAdmission
import link.roadio.riff.playback.StockPlayback
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * timeoutMillis bounds one whole inspect call, and maxReadBytes caps the bytes read across every
 * data source opened for one source. maxConcurrentProbes must be 1 to 8 and goes to
 * MetadataRetriever's static parallel-retrieval limit, so the most recently constructed instance
 * sets it.
 */
class AndroidSourceAdmission(
    private val context: Context,
    private val timeoutMillis: Long = 30_000,
    private val maxReadBytes: Long = 64L * 1024 * 1024,
    maxConcurrentProbes: Int = 1,
) : Level1SourceAdmission, AutoCloseable {
    init {
        require(timeoutMillis > 0 && maxReadBytes > 0)
        require(maxConcurrentProbes in 1..8)
        MetadataRetriever.setMaximumParallelRetrievals(maxConcurrentProbes)
    }

    /**
     * The thread starts only on the first capability query, and close uses isInitialized so an
     * unused instance never starts it.
     */
    private val workerHolder = lazy { HandlerThread("RiffSourceCapabilities").apply { start() } }
    private val worker by workerHolder
    /**
     * First accessed inside the worker task, so the list is built on the worker thread and later
     * released there by close.
     */
    private val rendererHolder = lazy {
        DefaultRendererCapabilitiesList.Factory(
            StockPlayback.renderers(context),
        ).createRendererCapabilitiesList()
    }
    private val renderers: RendererCapabilitiesList by rendererHolder

    /**
     * Keeps only the decoder hint from a successful inspection and passes both failure outcomes
     * through unchanged.
     */
    override fun check(
        source: SourceMedia,
        cancellation: CancellationSignal,
    ): Level1ScanResult<Long> = when (val result = inspect(source, cancellation)) {
        is Level1ScanResult.Success -> Level1ScanResult.Success(result.value.decoderHint)
        Level1ScanResult.SourceUnavailable -> Level1ScanResult.SourceUnavailable
        Level1ScanResult.ContentScanFailed -> Level1ScanResult.ContentScanFailed
    }

    fun inspect(
        source: SourceMedia,
        cancellation: CancellationSignal,
    ): Level1ScanResult<AdmittedAudio> {
        // The waits below block and poll, so this throws IllegalStateException when called on the
        // main thread.
        check(Looper.myLooper() !== Looper.getMainLooper())
        cancellation.ensureAvailable()
        // One absolute deadline covers every wait and read in this call; with the default 30_000,
        // a call starting at elapsedRealtime 1_000 stops at 31_000.
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        return try {
            inspectSource(source, cancellation, deadline)
        } catch (error: IOException) {
            // Gives the cancellation signal the first say before an I/O failure is reported as
            // SourceUnavailable.
            cancellation.ensureAvailable()
            Level1ScanResult.SourceUnavailable
        }
    }

    /**
     * The retriever closes first, inside input.use, and then AdmissionInput closes any data source
     * left open.
     */
    private fun inspectSource(
        source: SourceMedia,
        cancellation: CancellationSignal,
        deadline: Long,
    ): Level1ScanResult<AdmittedAudio> = AdmissionInput(cancellation, deadline, maxReadBytes).use { input ->
        val uriFactory = DefaultDataSource.Factory(context)
        // Every data source the retriever creates is wrapped, so all of them share one byte
        // budget, one deadline and one stop flag.
        val guardedFactory = DataSource.Factory { input.wrap(uriFactory.createDataSource()) }
        // The media item carries a placeholder URI; every request is redirected to the real source.
        val factory = ResolvingDataSource.Factory(guardedFactory) { spec ->
            spec.withUri(Uri.parse(source.locator))
        }
        val retriever = MetadataRetriever.Builder(
            context,
            MediaItem.fromUri("riff-inspect://source"),
        ).setMediaSourceFactory(
            StockPlayback.sources(
                factory,
                BudgetedAdmissionExtractors(),
            ),
        ).build()
        retriever.use { inspectTracks(it, cancellation, deadline) }
    }

    private fun inspectTracks(
        retriever: MetadataRetriever,
        cancellation: CancellationSignal,
        deadline: Long,
    ): Level1ScanResult<AdmittedAudio> {
        val trackFuture = retriever.retrieveTrackGroups()
        return try {
            val trackGroups = awaitResult(trackFuture, cancellation, deadline)
            // A file with no audio format that a renderer fully handles is reported as
            // ContentScanFailed.
            val candidate = selectSupportedTrack(trackGroups, cancellation, deadline)
                ?: return Level1ScanResult.ContentScanFailed
            val durationFuture = retriever.retrieveDurationUs()
            val durationMicroseconds = try {
                // Duration is optional: zero or negative values, including C.TIME_UNSET, become
                // null.
                awaitResult(durationFuture, cancellation, deadline).takeIf { it > 0 }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                cancellation.ensureAvailable()
                null
            } finally {
                // Has no effect once the future is done; after a timeout it abandons the retrieval
                // without interrupting it.
                durationFuture.cancel(false)
            }
            Level1ScanResult.Success(
                AdmittedAudio(AndroidDecoderHint.from(candidate), durationMicroseconds),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            cancellation.ensureAvailable()
            // ParserException extends IOException in Media3, so it is tested first. For example, a
            // ParserException wrapped in an ExecutionException gives ContentScanFailed, while a
            // probe timeout (InterruptedIOException) gives SourceUnavailable.
            val causes = generateSequence<Throwable>(error) { it.cause }.toList()
            when {
                causes.any { it is ParserException } -> Level1ScanResult.ContentScanFailed
                causes.any { it is IOException || it is SecurityException } -> {
                    Level1ScanResult.SourceUnavailable
                }
                else -> Level1ScanResult.ContentScanFailed
            }
        } finally {
            trackFuture.cancel(false)
        }
    }

    private fun selectSupportedTrack(
        trackGroups: TrackGroupArray,
        cancellation: CancellationSignal,
        deadline: Long,
    ): Format? {
        // Renderer capabilities are queried on the dedicated worker thread.
        val task = FutureTask<Format?> {
            cancellation.ensureAvailable()
            val audioCapabilities = renderers.rendererCapabilities.filter {
                it.trackType == C.TRACK_TYPE_AUDIO
            }
            for (groupIndex in 0 until trackGroups.length) {
                val group = trackGroups[groupIndex]
                for (formatIndex in 0 until group.length) {
                    val format = group.getFormat(formatIndex)
                    if (!MimeTypes.isAudio(format.sampleMimeType)) continue
                    // Only C.FORMAT_HANDLED counts, so formats that exceed capabilities or have an
                    // unsupported subtype are rejected.
                    val supported = audioCapabilities.any { renderer ->
                        renderer.supportsFormat(format).let(RendererCapabilities::getFormatSupport) ==
                            C.FORMAT_HANDLED
                    }
                    // The first supported format wins, scanning groups and formats in the
                    // retriever's order.
                    if (supported) return@FutureTask format
                }
            }
            null
        }
        // post returns false once the looper has quit, for example after close, and check then
        // throws.
        check(Handler(worker.looper).post(task))
        return try {
            awaitResult(task, cancellation, deadline)
        } finally {
            // If the task timed out before it started, it is skipped when the worker reaches it.
            task.cancel(false)
        }
    }

    /**
     * Polls in 50 ms slices so cancellation and the deadline are checked between waits; a timeout
     * can overshoot by about one slice.
     */
    private fun <T> awaitResult(
        future: Future<T>,
        cancellation: CancellationSignal,
        deadline: Long,
    ): T {
        while (true) {
            cancellation.ensureAvailable()
            if (SystemClock.elapsedRealtime() >= deadline) {
                // This is an IOException, so a timeout is reported as SourceUnavailable.
                throw InterruptedIOException("Audio probe timed out")
            }
            try {
                return future.get(50L, TimeUnit.MILLISECONDS)
            } catch (error: TimeoutException) {
                Unit
            } catch (error: ExecutionException) {
                // The cause is unwrapped so that the classification in inspectTracks sees the real
                // error.
                throw error.cause ?: error
            }
        }
    }

    /**
     * Release runs on the worker thread, where the renderers were built, and quitSafely runs even
     * if release throws; get waits up to 30 seconds and throws TimeoutException after that.
     */
    override fun close() {
        if (!workerHolder.isInitialized()) return
        val task = FutureTask<Unit> {
            try {
                if (rendererHolder.isInitialized()) {
                    renderers.release()
                }
            } finally {
                worker.quitSafely()
            }
        }
        check(Handler(worker.looper).post(task))
        task.get(30, TimeUnit.SECONDS)
    }

    private class AdmissionInput(
        private val cancellation: CancellationSignal,
        private val deadline: Long,
        private val maxBytes: Long,
    ) : AutoCloseable {
        /**
         * The total across all wrapped sources of one inspection, guarded by this object's
         * monitor.
         */
        private var bytes = 0L
        /**
         * Once set, every later open or read throws.
         */
        @Volatile private var stopped = false
        /**
         * A source is added before delegate.open runs, so one that fails partway through opening
         * is still closed.
         */
        private val openSources = mutableSetOf<ProbeDataSource>()

        fun wrap(delegate: DataSource): DataSource = ProbeDataSource(delegate)

        private fun checkAvailable() {
            if (stopped || cancellation.cancelled ||
                SystemClock.elapsedRealtime() >= deadline
            ) {
                throw InterruptedIOException("Audio probe stopped")
            }
        }

        override fun close() {
            stopped = true
            val failures = synchronized(this) {
                // Closes every source and returns the first failure, with the later failures added
                // as suppressed.
                openSources.toList().fold(null as Exception?) { result, source ->
                    try {
                        // Each close removes its source from openSources, which is why the loop
                        // iterates a copy.
                        source.close()
                        result
                    } catch (error: Exception) {
                        if (result == null) error else result.apply { addSuppressed(error) }
                    }
                }
            }
            failures?.let { throw it }
        }

        private inner class ProbeDataSource(
            private val delegate: DataSource,
        ) : DataSource {
            override fun addTransferListener(transferListener: TransferListener) {
                delegate.addTransferListener(transferListener)
            }

            override fun open(dataSpec: DataSpec): Long = synchronized(this@AdmissionInput) {
                checkAvailable()
                openSources += this
                delegate.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                synchronized(this@AdmissionInput) {
                    checkAvailable()
                    // For example, with 67,108,864 as the budget and 67,100,000 already read, a
                    // 65,536-byte request shrinks to 8,864 bytes, and the next read throws.
                    val remaining = maxBytes - bytes
                    if (remaining <= 0) {
                        throw InterruptedIOException("Audio probe read budget exhausted")
                    }
                    val requested = minOf(length.toLong(), remaining).toInt()
                    // Only positive counts are added, so C.RESULT_END_OF_INPUT does not reduce the
                    // budget.
                    return delegate.read(buffer, offset, requested).also { read ->
                        if (read > 0) bytes += read
                    }
                }
            }

            override fun getUri(): Uri? = synchronized(this@AdmissionInput) { delegate.uri }
            override fun getResponseHeaders(): Map<String, List<String>> =
                synchronized(this@AdmissionInput) { delegate.responseHeaders }

            override fun close() {
                synchronized(this@AdmissionInput) {
                    // The removal check makes close idempotent and skips delegates that were never
                    // opened.
                    if (openSources.remove(this)) {
                        delegate.close()
                    }
                }
            }
        }
    }
}
