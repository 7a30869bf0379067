/*
 * Connects one caller to the library repository from PlayerLibraryRepository.get. Construction
 * builds an observer from the supplied callbacks, start attaches that observer, and close detaches
 * it. Every other method forwards to the repository only while the client is open; once closed, it
 * returns false, null or an already completed false future instead. The started and closed flags
 * are atomic, so concurrent start and close calls attach and detach at most once.
 */
package link.roadio.riff.player.library

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class PlayerCuetreeClient(
    context: Context,
    onLibrary: (PlayerLibraryModel) -> Unit,
    onUnavailable: (String) -> Unit,
    onIndexerStatus: (String) -> Unit,
    onLoadingChanged: (Boolean) -> Unit = {},
    excludedGenreIds: Set<Long> = emptySet(),
    projection: () -> PlayerLibraryProjection = { PlayerLibraryProjection() },
    onSafListingBug: (SafListingNotice?) -> Unit = {},
    onPlaybackCatalog: (PlayerPlaybackCatalog) -> Unit = {},
) : AutoCloseable {
    private val repository = PlayerLibraryRepository.get(context, excludedGenreIds)
    private val observer = PlayerLibraryObserver(
        onLibrary = onLibrary,
        onUnavailable = onUnavailable,
        onIndexerStatus = onIndexerStatus,
        onLoadingChanged = onLoadingChanged,
        projection = projection,
        onSafListingBug = onSafListingBug,
        onPlaybackCatalog = onPlaybackCatalog,
    )
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    @Synchronized
    fun start(): Boolean {
        if (closed.get()) return false
        // A repeated start while open returns true without attaching again. Only the first call's
        // attach result is reported, and a start after close returns false.
        if (!started.compareAndSet(false, true)) return true
        return repository.attach(observer)
    }

    fun acknowledgeSafListingBug() {
        if (!closed.get()) repository.acknowledgeSafListingBug()
    }

    fun requestReload() {
        // Passes a snapshot of the observer's projection whose audiobook overrides are a new map,
        // so later edits to the original map do not reach the reload.
        if (!closed.get()) repository.requestReload(observer.stableProjection())
    }

    fun activateProjection(requested: PlayerLibraryProjection): Boolean =
        !closed.get() && repository.activateProjection(observer, requested)

    fun requestRescan(): Boolean = !closed.get() && repository.requestRescan(observer)

    fun resolveGrantTreeUri(rootBindingId: Long): String? =
        if (closed.get()) null else repository.resolveGrantTreeUri(rootBindingId)

    fun isIndexerBound(): Boolean = !closed.get() && repository.isBound()

    // Once closed, returns an already completed false future, so callers can still chain on the
    // result without touching the repository.
    fun beginSafGrantQuiescence(): CompletableFuture<Boolean> =
        if (closed.get()) CompletableFuture.completedFuture(false)
        else repository.beginSafGrantQuiescence()

    fun resumeAfterSafGrantChange(requestFullPipeline: Boolean): Boolean =
        !closed.get() && repository.resumeAfterSafGrantChange(requestFullPipeline)

    fun quiesceForStorageMigration(): Boolean =
        !closed.get() && repository.quiesceForStorageMigration(observer)

    fun activateStorageRootAfterMigration(
        location: String,
        portableVolumeId: String?,
        requestFullPipeline: Boolean,
    ): Boolean = !closed.get() &&
        repository.activateStorageRootAfterMigration(
            observer,
            location,
            portableVolumeId,
            requestFullPipeline,
        )

    fun requestDatabaseRebuild(mode: Int): Boolean =
        !closed.get() && repository.requestDatabaseRebuild(mode)

    @Synchronized
    override fun close() {
        // Only the first close detaches, and only if start has run. A close before start just
        // marks the client closed, so any later start returns false.
        if (closed.compareAndSet(false, true) && started.get()) {
            repository.detach(observer)
        }
    }

    // Snapshots the current projection with its own copy of the audiobook overrides.
    private fun PlayerLibraryObserver.stableProjection(): PlayerLibraryProjection {
        val requested = projection()
        return requested.copy(audiobookOverrides = requested.audiobookOverrides.toMap())
    }
}
