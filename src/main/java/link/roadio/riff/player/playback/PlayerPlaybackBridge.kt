/*
 * Routes playback commands from any thread to whichever playback owner last attached, always
 * running them on the main looper. attach installs the owner's callbacks and replays requests that
 * arrived while none was attached; detach clears them only for the same owner. Reload, library
 * refresh, audiobook refresh and replay-gain changes are kept until an owner attaches, while
 * previous, next, occurrence and checkpoint requests are dropped. A media-folder access change is
 * bracketed by beginSafGrantRemoval and endSafGrantRemoval, which suspend queue activation and
 * block context-change flushes in between.
 */
package link.roadio.riff.player.playback

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.ui.ArtworkUiState

/**
 * In-process command bridge to the attached playback owner. Commands are posted to the main
 * thread; some are remembered until an owner attaches.
 */
object PlayerPlaybackBridge {
    /**
     * Every field is read and written only inside blocks posted here, so they need no locking;
     * safGrantRemoval is the exception because the pending flag is read from other threads.
     */
    private val main = Handler(Looper.getMainLooper())
    private var owner: Any? = null
    private var reload: (() -> Unit)? = null
    private var refreshLibrary: (() -> Unit)? = null
    private var previous: (() -> Unit)? = null
    private var next: (() -> Unit)? = null
    private var queueOccurrence: ((Long, Long) -> Unit)? = null
    private var checkpoint: (() -> Unit)? = null
    private var flush: ((((Boolean) -> Unit)) -> Unit)? = null
    private var quiesce: ((() -> Unit) -> Unit)? = null
    private var replayGainSettings: ((PlayerReplayGainMode, PlayerReplayGainTarget) -> Unit)? = null
    private var audiobookParametersRefresh: (() -> Unit)? = null
    private var artworkLookup: ((Long?, Long?, Long?) -> ArtworkUiState?)? = null
    private var stopForSafGrantRemoval: ((CompletableFuture<Unit>) -> Unit)? = null
    /**
     * These flags record at most one pending request each, so several requests before attach still
     * replay only once.
     */
    private var pendingReload = false
    private var pendingLibraryRefresh = false
    private var pendingAudiobookParametersRefresh = false
    /**
     * Only the latest pair is kept: two requests before attach replay just the second.
     */
    private var pendingReplayGainSettings: Pair<PlayerReplayGainMode, PlayerReplayGainTarget>? = null
    @Volatile
    private var safGrantRemoval: Pair<CompletableFuture<Unit>, PlayerStateStore?>? = null
    val safGrantRemovalPending: Boolean get() = safGrantRemoval != null

    fun attach(
        newOwner: Any,
        reloadAction: () -> Unit,
        refreshLibraryAction: () -> Unit,
        previousAction: () -> Unit,
        nextAction: () -> Unit,
        checkpointAction: () -> Unit,
        flushAction: ((Boolean) -> Unit) -> Unit,
        quiesceAction: (() -> Unit) -> Unit,
        replayGainSettingsAction: (PlayerReplayGainMode, PlayerReplayGainTarget) -> Unit,
        audiobookParametersRefreshAction: () -> Unit,
        artworkLookupAction: (Long?, Long?, Long?) -> ArtworkUiState? = { _, _, _ -> null },
        queueOccurrenceAction: ((Long, Long) -> Unit)? = null,
        stopForSafGrantRemovalAction: ((CompletableFuture<Unit>) -> Unit)? = null,
    ) {
        // Callbacks are assigned before any pending request is replayed, so a replayed action that
        // calls back into the bridge reaches the new owner. Replay order is audiobook parameters,
        // reload, library refresh, then replay gain. A second attach simply replaces the first
        // owner.
        main.post {
            owner = newOwner
            reload = reloadAction
            refreshLibrary = refreshLibraryAction
            previous = previousAction
            next = nextAction
            queueOccurrence = queueOccurrenceAction
            checkpoint = checkpointAction
            flush = flushAction
            quiesce = quiesceAction
            stopForSafGrantRemoval = stopForSafGrantRemovalAction
            replayGainSettings = replayGainSettingsAction
            audiobookParametersRefresh = audiobookParametersRefreshAction
            artworkLookup = artworkLookupAction
            if (pendingAudiobookParametersRefresh) {
                pendingAudiobookParametersRefresh = false
                audiobookParametersRefreshAction()
            }
            if (pendingReload) {
                pendingReload = false
                reloadAction()
            }
            if (pendingLibraryRefresh) {
                pendingLibraryRefresh = false
                refreshLibraryAction()
            }
            pendingReplayGainSettings?.let { (mode, target) ->
                pendingReplayGainSettings = null
                replayGainSettingsAction(mode, target)
            }
        }
    }

    fun detach(oldOwner: Any) {
        main.post {
            // The identity check keeps a late detach from an old owner from clearing a newer owner
            // whose attach was posted first. Pending flags and any media-folder change in progress
            // are left untouched.
            if (owner !== oldOwner) return@post
            owner = null
            reload = null
            refreshLibrary = null
            previous = null
            next = null
            queueOccurrence = null
            checkpoint = null
            flush = null
            quiesce = null
            stopForSafGrantRemoval = null
            replayGainSettings = null
            audiobookParametersRefresh = null
            artworkLookup = null
        }
    }

    fun artworkFor(queueRevisionId: Long?, occurrenceId: Long?, bindingId: Long?): ArtworkUiState? {
        // Returns null when no owner is attached or the owner's lookup finds nothing.
        check(Looper.myLooper() == Looper.getMainLooper())
        return artworkLookup?.invoke(queueRevisionId, occurrenceId, bindingId)
    }

    fun requestQueueReload() {
        // A present callback returns Unit, which is non-null, so the elvis branch runs only when
        // no owner is attached.
        main.post { reload?.invoke() ?: run { pendingReload = true } }
    }

    fun requestLibraryRefresh() {
        main.post { refreshLibrary?.invoke() ?: run { pendingLibraryRefresh = true } }
    }

    fun requestAudiobookParametersRefresh() {
        main.post {
            audiobookParametersRefresh?.invoke()
                ?: run { pendingAudiobookParametersRefresh = true }
        }
    }

    fun requestPrevious() {
        // With no owner these requests are discarded, not remembered.
        main.post { previous?.invoke() }
    }

    fun requestNext() {
        main.post { next?.invoke() }
    }

    fun requestQueueOccurrence(revisionId: Long, occurrenceId: Long) {
        main.post { queueOccurrence?.invoke(revisionId, occurrenceId) }
    }

    fun requestCheckpoint() {
        main.post { checkpoint?.invoke() }
    }

    fun requestReplayGainSettings(mode: PlayerReplayGainMode, target: PlayerReplayGainTarget) {
        main.post {
            replayGainSettings?.invoke(mode, target) ?: run {
                pendingReplayGainSettings = mode to target
            }
        }
    }

    fun beginSafGrantRemoval(): CompletableFuture<Unit> {
        val stopped = CompletableFuture<Unit>()
        // The pending check runs on the main looper, so two racing callers are serialized and the
        // second one's future fails.
        main.post {
            if (safGrantRemovalPending) {
                stopped.completeExceptionally(IllegalStateException("Media-folder access is already changing"))
                return@post
            }
            val store = PlayerProcessStore.current()
            // The store is captured now so endSafGrantRemoval resumes the same store even if the
            // current one changes meanwhile.
            safGrantRemoval = stopped to store
            store?.suspendQueueActivation(true)
            // Without a stop action the future completes at once. If the action throws, the future
            // fails, but the removal stays recorded until endSafGrantRemoval is called with this
            // same future.
            runCatching {
                stopForSafGrantRemoval?.invoke(stopped)
                    ?: stopped.complete(Unit)
            }.onFailure(stopped::completeExceptionally)
        }
        return stopped
    }

    fun endSafGrantRemoval(stopped: CompletableFuture<Unit>) {
        main.post {
            val current = safGrantRemoval ?: return@post
            // A future other than the one that began the removal is ignored.
            if (current.first !== stopped) return@post
            current.second?.suspendQueueActivation(false)
            safGrantRemoval = null
            // This reload is invoked directly and is not remembered when no owner is attached.
            reload?.invoke()
        }
    }

    /**
     * Asks the attached owner to flush before a context change and waits up to five seconds.
     * Returns false on timeout, while a media-folder access change is pending, or when the flush
     * reports failure. Must not be called from the main thread.
     */
    fun flushForContextChange(): Boolean {
        // Blocking the main thread on the latch would stop the posted block from ever running, so
        // the call would always time out.
        check(Looper.myLooper() != Looper.getMainLooper())
        val completed = CountDownLatch(1)
        // The latch's countDown and await give the waiting thread visibility of this main-thread
        // write.
        var success = false
        main.post {
            val flush = flush.takeUnless { safGrantRemovalPending }
            if (flush == null) {
                // With no owner the result is true; during a media-folder change it is false, so
                // the flush is skipped either way.
                success = !safGrantRemovalPending
                completed.countDown()
            } else {
                flush { result ->
                    success = result
                    completed.countDown()
                }
            }
        }
        // If the flush reports after five seconds, its result is ignored and false is returned.
        return completed.await(5, TimeUnit.SECONDS) && success
    }

    /**
     * Waits for the attached quiesce action to finish. Returns false when it does not finish
     * within the timeout.
     */
    fun quiesceForStorageChange(timeoutSeconds: Long = 5): Boolean {
        val completed = CountDownLatch(1)
        main.post {
            val quiesce = quiesce
            // With no owner, quiescing counts as done at once. Called on the main thread, this
            // would block until the timeout and return false.
            if (quiesce == null) completed.countDown() else quiesce { completed.countDown() }
        }
        return completed.await(timeoutSeconds, TimeUnit.SECONDS)
    }
}
