/*
 * Quiesces a bound indexer and any playback removal before mutating grants, waiting up to 20 and
 * 35 seconds. A null future counts as nothing to wait for, and only an explicit false from the
 * indexer aborts.
 */
package link.roadio.riff.ui

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal fun runSafGrantChangeBarrier(
    indexerWasBound: Boolean,
    beginIndexerQuiescence: () -> Future<Boolean>?,
    beginPlaybackRemoval: () -> Future<Unit>? = { null },
    mutateGrants: () -> Unit,
    resumeIndexer: (Boolean) -> Boolean,
) {
    var indexerStopped: Future<Boolean>? = null
    val changeResult = runCatching {
        if (indexerWasBound) indexerStopped = beginIndexerQuiescence()
        val playbackRemoved = beginPlaybackRemoval()
        check(indexerStopped?.get(20L, TimeUnit.SECONDS) != false) {
            "Indexer did not stop the current library update"
        }
        playbackRemoved?.get(35L, TimeUnit.SECONDS)
        mutateGrants()
    }
    indexerStopped?.cancel(false)
    // Resumption runs even when the change failed, and change errors are rethrown ahead of resume
    // errors.
    val resumeResult = runCatching {
        !indexerWasBound || resumeIndexer(true)
    }
    changeResult.getOrThrow()
    resumeResult.getOrThrow()
    check(resumeResult.getOrThrow()) { "Indexer is unavailable" }
}
