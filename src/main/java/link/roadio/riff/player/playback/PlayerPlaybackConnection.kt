/*
 * Connects to RiffPlaybackService through an asynchronously built Media3 MediaController and turns
 * the player's state into PlaybackEngineState snapshots that it pushes to registered observers.
 * Snapshots go out after every batch of player events and also every 500 ms from a main-thread
 * ticker. Toggles and seek act on the controller directly. Queue reloads, library refreshes,
 * replay gain, previous/next and storage quiescing are passed to PlayerPlaybackBridge instead.
 * Until the controller connects, controller-based commands do nothing and currentState returns
 * null. close stops the ticker, detaches the listener, drops observers and releases the future.
 */
package link.roadio.riff.player.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.util.concurrent.CopyOnWriteArrayList
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget

class PlayerPlaybackConnection(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets an observer unsubscribe through its returned handle while publish
     * is iterating, without a ConcurrentModificationException.
     */
    private val observers = CopyOnWriteArrayList<(PlaybackEngineState) -> Unit>()
    /**
     * Connecting starts at construction, but the controller is usable only once the listener in
     * init has stored it.
     */
    private val controllerFuture = MediaController.Builder(
        appContext,
        SessionToken(appContext, ComponentName(appContext, RiffPlaybackService::class.java)),
    ).buildAsync()

    private var controller: MediaController? = null
    /**
     * Checked by the connection callback and the ticker, so neither one starts or reschedules work
     * after close has run.
     */
    private var closed = false
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            publish(player)
        }
    }
    /**
     * Publishes from a timer as well as from onEvents, because playback position advancing does
     * not raise a player event, so positionMs would otherwise stay stale.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            controller?.let(::publish)
            if (!closed) main.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        controllerFuture.addListener(
            {
                // If close ran first, the controller is never stored and gets no listener.
                if (closed) return@addListener
                // get() throws when the connection fails or is cancelled; runCatching sends that
                // case to onFailure instead of throwing on the main executor.
                controllerFuture.runCatching { get() }
                    .onSuccess { connected ->
                        controller = connected
                        connected.addListener(playerListener)
                        publish(connected)
                        main.post(progressTicker)
                    }
                    .onFailure { error ->
                        Log.w(TAG, "media_controller_connection_failed", error)
                        // Observers receive a state with only error set, and every other field
                        // keeps PlaybackEngineState's defaults.
                        publishError("Playback service is unavailable")
                    }
            },
            appContext.mainExecutor,
        )
    }

    /**
     * A new observer gets an immediate snapshot if the controller is connected; otherwise it waits
     * for the next publish.
     */
    fun observe(observer: (PlaybackEngineState) -> Unit): AutoCloseable {
        observers += observer
        controller?.let { observer(it.snapshot()) }
        return AutoCloseable { observers -= observer }
    }

    fun currentState(): PlaybackEngineState? = controller?.snapshot()

    fun activateReadyQueue() {
        PlayerPlaybackBridge.requestQueueReload()
    }

    fun refreshLibraryClassification() {
        PlayerPlaybackBridge.requestLibraryRefresh()
    }

    fun setReplayGainSettings(mode: PlayerReplayGainMode, target: PlayerReplayGainTarget) {
        PlayerPlaybackBridge.requestReplayGainSettings(mode, target)
    }

    /**
     * Blocks the calling thread until the bridge returns its result, and may throw
     * InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun quiesceForStorageChange(): Boolean = PlayerPlaybackBridge.quiesceForStorageChange()

    fun togglePlayback() {
        // Uses playWhenReady rather than isPlaying, so a player that is buffering with play
        // requested gets paused instead of told to play again.
        controller?.let { if (it.playWhenReady) it.pause() else it.play() }
    }

    fun previous() {
        PlayerPlaybackBridge.requestPrevious()
    }

    fun next() {
        PlayerPlaybackBridge.requestNext()
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun toggleRepeat() {
        // Switches only between OFF and ALL; REPEAT_MODE_ONE, if set elsewhere, becomes ALL.
        controller?.let { it.repeatMode = if (it.repeatMode == Player.REPEAT_MODE_ALL) {
            Player.REPEAT_MODE_OFF
        } else {
            Player.REPEAT_MODE_ALL
        } }
    }

    fun seek(fraction: Float) {
        val current = controller ?: return
        // An unknown or zero duration makes seek a no-op. For example, a duration of 200000 with
        // fraction 0.25 seeks to 50000, and fraction 1.4 is clamped to 1 and seeks to 200000.
        val duration = current.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: return
        current.seekTo((duration * fraction.coerceIn(0f, 1f)).toLong())
    }

    override fun close() {
        // The flag is set first so that a pending ticker run or connection callback sees it before
        // the resources are torn down.
        closed = true
        main.removeCallbacks(progressTicker)
        controller?.removeListener(playerListener)
        controller = null
        observers.clear()
        MediaController.releaseFuture(controllerFuture)
    }

    private fun publish(player: Player) {
        val state = player.snapshot()
        observers.forEach { it(state) }
    }

    private fun publishError(message: String) {
        val state = PlaybackEngineState(error = message)
        observers.forEach { it(state) }
    }

    /**
     * Ids come from the current item's metadata extras. With no current item, the empty metadata
     * gives null ids and the placeholder title. A negative position becomes 0, and a TIME_UNSET
     * duration, which is negative, becomes 0.
     */
    private fun Player.snapshot(): PlaybackEngineState {
        val metadata = currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY
        val extras = metadata.extras
        val revisionId = extras.longOrNull("link.roadio.riff.extra.QUEUE_REVISION_ID")
        val occurrenceId = extras.longOrNull("link.roadio.riff.extra.OCCURRENCE_ID")
        val bindingId = extras.longOrNull("link.roadio.riff.extra.BINDING_ID")
        return PlaybackEngineState(
            queueRevisionId = revisionId,
            occurrenceId = occurrenceId,
            mediaId = extras.mediaIdOrNull(),
            chosenBindingId = bindingId,
            title = metadata.title?.toString() ?: "Nothing played yet",
            artist = metadata.artist?.toString().orEmpty(),
            album = metadata.albumTitle?.toString().orEmpty(),
            positionMs = currentPosition.coerceAtLeast(0L),
            durationMs = duration.takeIf { it >= 0L } ?: 0L,
            playWhenReady = playWhenReady,
            isPlaying = isPlaying,
            shuffle = shuffleModeEnabled,
            repeat = repeatMode == Player.REPEAT_MODE_ALL,
            playbackState = playbackState,
            artwork = PlayerPlaybackBridge.artworkFor(revisionId, occurrenceId, bindingId),
            error = playerError?.errorCodeName,
        )
    }

    /**
     * The containsKey check returns null for a missing key instead of getLong's default of 0. A
     * null bundle also gives null.
     */
    private fun Bundle?.longOrNull(key: String): Long? =
        this?.takeIf { it.containsKey(key) }?.getLong(key)

    private companion object {
        const val TAG = "RiffMedia3Client"
        const val PROGRESS_INTERVAL_MS = 500L
    }
}
