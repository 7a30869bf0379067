/*
 * Owns the player UI's executors, storage receiver, playback connection and library client, and
 * releases them all in close. Close first sets azClosed and increments each request token, so any
 * token value captured earlier no longer matches, then stops executors and connections.
 */
package link.roadio.riff.ui

import android.content.BroadcastReceiver
import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.playback.PlayerPlaybackConnection

class RiffPlayerUiController(
    private val context: Context,
    private val workers: ExecutorService,
    private val profileWorkers: ExecutorService,
    private val azWorkers: ExecutorService,
    private val storageReceiver: BroadcastReceiver,
    private val indexerStatus: IndexerStatusSampler,
    private val playbackConnection: PlayerPlaybackConnection,
) : PlayerUiController, AutoCloseable {
    /**
     * Lateinit, so onSystemLocaleChanged or close throws if it is never assigned.
     */
    private lateinit var libraryClient: PlayerCuetreeClient
    private var playbackObservation: AutoCloseable? = null
    /**
     * Volatile, so a close on one thread is visible to readers on worker threads.
     */
    @Volatile
    private var azClosed = false
    private var azRequestToken = 0L
    private var libraryReloadToken = 0L
    private var libraryReloadFuture: Future<*>? = null
    @Volatile
    private var aiHeatmapRequestToken = 0L
    @Volatile
    private var aiPteAvailabilityRequestToken = 0L
    private var aaosRestrictions: AaosUxRestrictionMonitor? = null

    fun onSystemLocaleChanged() {
        libraryClient.requestReload()
    }

    override fun close() {
        azClosed = true
        indexerStatus.close()
        libraryReloadToken += 1L
        // Passing true interrupts a reload that is already running.
        libraryReloadFuture?.cancel(true)
        azRequestToken += 1L
        // Drops queued tasks and interrupts running ones; profileWorkers below only stops
        // accepting work.
        azWorkers.shutdownNow()
        aiHeatmapRequestToken += 1L
        aiPteAvailabilityRequestToken += 1L
        // runCatching absorbs the exception thrown when the receiver is not registered, such as on
        // a second close.
        runCatching { context.unregisterReceiver(storageReceiver) }
        aaosRestrictions?.close()
        playbackObservation?.close()
        playbackConnection.close()
        libraryClient.close()
        profileWorkers.shutdown()
        workers.shutdownNow()
    }

    private companion object {
        fun PlayerUiState.withStorageUnavailable() = copy(
            error = "Selected external storage is unavailable",
        )

        fun PlayerUiState.withPlaylistEditingUnavailable() = copy(
            error = "Playlist editing is unavailable",
        )
    }
}
