/*
 * Resolves artwork for playback sources on one worker thread and keeps at most three per-key
 * entries, each with a timeout, linear-backoff retries and an optional PNG thumbnail for the media
 * session. request creates or reuses an entry and returns its current state at once; the resolver
 * runs later, and finish, reached from either the worker or the timeout timer, accepts only the
 * first completion of the current attempt. invalidate and eviction drop entries whose generation
 * or queue revision is out of scope, cancelling their timer, queued job and running resolver. All
 * shared state is guarded by lock, and close stops every thread.
 */
package link.roadio.riff.player.artwork

import android.graphics.Bitmap
import android.os.CancellationSignal
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import link.roadio.riff.ui.ArtworkUiState
import link.roadio.riff.ui.PlaybackSourceRef

internal class PlayerArtworkLoader(
    private val resolve: (PlaybackSourceRef, CancellationSignal) -> ArtworkResolution,
    private val timeoutMs: Long = 5_000L,
    private val retryDelayMs: Long = 1_000L,
    private val onSessionArtworkReady: ((ArtworkKey) -> Unit)? = null,
) : AutoCloseable {
    /**
     * Per-key state; attempt numbers each start, so timer, job and retry callbacks from an earlier
     * attempt no longer match and are ignored.
     */
    private class Entry(val key: ArtworkKey, val source: PlaybackSourceRef) {
        var artwork = ArtworkUiState(source.bindingId)
        var cancellation = CancellationSignal()
        var attempt = 0
        var timer: ScheduledFuture<*>? = null
        var job: Future<*>? = null
        var finished = false
        var startedAt = 0L
        var started = false
        var cancellationQueued = false
        var sessionArtwork: ByteArray? = null
    }

    private val lock = Any()
    /**
     * Access order makes iteration begin at the least recently used entry, which is the one
     * eviction takes first.
     */
    private val entries = LinkedHashMap<ArtworkKey, Entry>(4, 0.75f, true)
    private var generation: Long? = null
    private var activeQueue: Long? = null
    private var current: Pair<Long, Long>? = null
    private var closed = false
    private val worker = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(3))
    /**
     * Runs CancellationSignal.cancel off the lock holder's thread; when three cancels are already
     * pending, the oldest is dropped.
     */
    private val canceller = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(3),
        { task -> Thread(task, "RiffArtworkCancel").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    fun select(queueRevisionId: Long?, occurrenceId: Long?) = synchronized(lock) {
        // Set only when both ids are non-null, otherwise null, and then eviction finds no entry
        // matching the selection.
        current = queueRevisionId?.let { queue -> occurrenceId?.let { occurrence -> queue to occurrence } }
        android.util.Log.i("RiffArtwork", "select queue=$queueRevisionId occurrence=$occurrenceId")
    }

    /**
     * Drops entries from any other generation, and from any other queue revision when one is
     * given; a null queueRevisionId leaves activeQueue unchanged.
     */
    fun invalidate(sourceGeneration: Long, queueRevisionId: Long? = null) = synchronized(lock) {
        val stale = entries.values.filter {
            it.key.sourceGeneration != sourceGeneration || (queueRevisionId != null && it.key.queueRevisionId != queueRevisionId)
        }
        generation = sourceGeneration
        if (queueRevisionId != null) activeQueue = queueRevisionId
        stale.forEach {
            entries.remove(it.key)
            cancel(it)
        }
    }

    fun request(key: ArtworkKey, source: PlaybackSourceRef): ArtworkUiState {
        // A null entry means the loader is closed or the key is outside the active generation or
        // queue, so a blank state is returned and nothing is loaded.
        entry(key, source) ?: return ArtworkUiState(source.bindingId)
        return synchronized(lock) { entries[key]?.artwork ?: ArtworkUiState(source.bindingId) }
    }

    fun artworkFor(key: ArtworkKey): ArtworkUiState? = synchronized(lock) { entries[key]?.artwork }
    fun sessionArtworkFor(key: ArtworkKey): ByteArray? = synchronized(lock) { entries[key]?.sessionArtwork }

    private fun entry(key: ArtworkKey, source: PlaybackSourceRef): Entry? = synchronized(lock) {
        if (closed || (generation != null && key.sourceGeneration != generation) || (activeQueue != null && key.queueRevisionId != activeQueue)) return null
        entries[key]?.let { return@synchronized it }
        // With three entries and current matching the oldest, the second oldest is evicted; if all
        // match current, the oldest goes.
        while (entries.size >= MAX_ENTRIES) {
            val evicted = entries.values.firstOrNull { (it.key.queueRevisionId to it.key.occurrenceId) != current } ?: entries.values.first()
            entries.remove(evicted.key)
            cancel(evicted)
        }
        Entry(key, source).also { entries[key] = it; start(it) }
    }

    private fun start(entry: Entry) {
        val attempt = entry.attempt + 1
        entry.attempt = attempt
        entry.finished = false
        entry.startedAt = SystemClock.elapsedRealtime()
        android.util.Log.i("RiffArtwork", "request key=${entry.key} attempt=$attempt")
        entry.started = false
        entry.cancellationQueued = false
        val signal = CancellationSignal()
        entry.cancellation = signal
        // A timeout completes the attempt with blank, retryable artwork, so it can still be
        // retried.
        entry.timer = scheduler.schedule({ finish(entry, attempt, ArtworkResolution(ArtworkUiState(entry.source.bindingId), true), true) }, timeoutMs, TimeUnit.MILLISECONDS)
        entry.job = worker.submit {
            synchronized(lock) {
                // Skips work whose entry was evicted, restarted or already timed out while the job
                // sat in the queue.
                if (closed || entries[entry.key] !== entry || entry.attempt != attempt || entry.finished) return@submit
                entry.started = true
            }
            // A throwing resolver counts as a blank, retryable result.
            val result = runCatching { resolve(entry.source, signal) }.getOrElse {
                ArtworkResolution(ArtworkUiState(entry.source.bindingId), true)
            }
            finish(entry, attempt, result, timedOut = false)
            if (onSessionArtworkReady != null) result.artwork.bitmap?.let { bitmap ->
                val current = synchronized(lock) { entries[entry.key] === entry && entry.artwork === result.artwork }
                // The thumbnail is built only if this result became the entry's artwork, and that
                // is checked again after compression because the entry may have changed meanwhile.
                if (current) runCatching { sessionThumbnail(bitmap) }.getOrNull()?.let { bytes ->
                    synchronized(lock) {
                        if (entries[entry.key] !== entry || entry.artwork !== result.artwork) return@submit
                        entry.sessionArtwork = bytes
                    }
                    onSessionArtworkReady.invoke(entry.key)
                }
            }
        }
    }

    private fun finish(entry: Entry, attempt: Int, result: ArtworkResolution, timedOut: Boolean) = synchronized(lock) {
        // First completion wins; a late worker result or timer for the same attempt is ignored.
        if (closed || entries[entry.key] !== entry || entry.attempt != attempt || entry.finished) return@synchronized
        entry.finished = true
        android.util.Log.i("RiffArtwork", "complete key=${entry.key} attempt=$attempt origin=${result.artwork.origin} bitmap=${result.artwork.bitmap != null} retryable=${result.retryable} timeout=$timedOut elapsed_ms=${SystemClock.elapsedRealtime() - entry.startedAt}")
        entry.timer?.cancel(false)
        // Started is cleared so a later cancelJob does not fire the signal of a resolver that has
        // already returned.
        if (timedOut) cancelJob(entry) else entry.started = false
        // A result without a bitmap never replaces artwork that has one.
        if (entry.artwork.bitmap == null || result.artwork.bitmap != null) entry.artwork = result.artwork
        // Delays grow linearly, 1000 ms after attempt 1 and 2000 ms after attempt 2, and there is
        // no retry after attempt 3.
        if (result.retryable && entry.artwork.bitmap == null && attempt < MAX_ATTEMPTS) {
            entry.timer = scheduler.schedule({
                synchronized(lock) {
                    if (!closed && entries[entry.key] === entry && entry.attempt == attempt) start(entry)
                }
            }, retryDelayMs * attempt, TimeUnit.MILLISECONDS)
        }
    }

    private fun sessionThumbnail(bitmap: Bitmap): ByteArray? {
        // Tries a longest side of 256, then 128; for 1000x500 the first candidate is 256x128. It
        // returns the first PNG of at most 128 KiB, or null.
        val largest = maxOf(bitmap.width, bitmap.height)
        for (size in intArrayOf(256, 128)) {
            val candidate = if (largest <= size) bitmap else Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width.toLong() * size / largest).toInt().coerceAtLeast(1),
                (bitmap.height.toLong() * size / largest).toInt().coerceAtLeast(1),
                true,
            )
            try {
                val data = ByteArrayOutputStream()
                if (candidate.compress(Bitmap.CompressFormat.PNG, 100, data) && data.size() <= 128 * 1024) return data.toByteArray()
            } finally {
                // Only scaled copies are recycled, never the caller's bitmap.
                if (candidate !== bitmap) candidate.recycle()
            }
        }
        return null
    }

    private fun cancelJob(entry: Entry) {
        entry.job?.cancel(true)
        // The signal is fired only for a resolver that actually began, and only once per attempt.
        if (entry.started && !entry.cancellationQueued) {
            entry.cancellationQueued = true
            val signal = entry.cancellation
            canceller.execute { runCatching { signal.cancel() } }
        }
        (entry.job as? Runnable)?.let(worker::remove)
    }

    private fun cancel(entry: Entry) {
        entry.timer?.cancel(false)
        cancelJob(entry)
    }

    /**
     * Entries are cancelled while their timers and jobs are still reachable, before the executors
     * are shut down.
     */
    override fun close() = synchronized(lock) {
        closed = true
        entries.values.forEach(::cancel)
        entries.clear()
        scheduler.shutdownNow()
        worker.shutdownNow()
        canceller.shutdown()
    }

    private companion object {
        const val MAX_ENTRIES = 3
        const val MAX_ATTEMPTS = 3
    }
}
