/*
 * Publishes the app's library and playback to Android Auto through a framework MediaBrowserService
 * whose MediaSession mirrors a media3 MediaController connected to RiffPlaybackService. Browse
 * requests are answered on a single worker thread from a cached HostView, which is rebuilt only
 * when the store, model, profile, queue revision, shuffle flag or playlist keys change. A
 * one-second ticker and every player event load the library, republish playback state and refresh
 * the view. A view change notifies the subscribed parents and resends the native queue window.
 * Session commands run on the main thread and go to the controller, or are checked against the
 * issued view and handed to PlayerPlaybackBridge. `closed` is checked by every posted callback so
 * nothing acts after onDestroy.
 */
package link.roadio.riff.player.auto

import android.content.ComponentName
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.media.MediaBrowserService
import android.util.Log

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import link.roadio.riff.R
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.playback.materializeManualQueue
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.RiffPlaybackService
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.player.storage.catalogContext
import link.roadio.riff.player.storage.catalogOrdinal
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.ui.ContentMode
import link.roadio.riff.ui.UiConfig
import link.roadio.riff.ui.contextualPlayProjection
import link.roadio.riff.ui.projectPlaylists
import link.roadio.riff.ui.rowById

class AndroidAutoBrowserService : MediaBrowserService() {
    companion object {
        /**
         * The publishing code and onCustomAction both use these ids, so they must stay in step.
         */
        private const val REPEAT = "riff.repeat"
        private const val SHUFFLE = "riff.shuffle"
    }

    /**
     * The inputs a catalog was built from; currentView and isCurrent compare them with live
     * values, by identity for store and model.
     */
    private class HostView(
        val store: PlayerStateStore,
        val model: PlayerLibraryModel,
        val profile: Int,
        val playlists: List<Triple<Long, Long, String>>,
        val catalog: AndroidAutoCatalog,
    )

    /**
     * Session updates, browse results, hostError and subscriptions are all touched through this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs library setup, view building and selection work in order, so currentView and
     * epoch are only used from here.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keeps at most one refresh job in flight; the main-thread post that ends the job clears it.
     */
    private val refreshing = AtomicBoolean()
    /** Parents currently browsed by any Android Auto client. */
    private val subscriptions = LinkedHashSet<String>()
    /**
     * Read from the worker and the controller listener, so writes in onDestroy must be visible
     * there.
     */
    @Volatile private var closed = false

    private var hostSession: MediaSession? = null
    /**
     * Kept so onDestroy can release the connection, whether or not it ever completed.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    /**
     * Written by the library client's onLibrary callback and read on both the worker and the main
     * thread.
     */
    @Volatile private var model: PlayerLibraryModel? = null
    @Volatile private var libraryClient: PlayerCuetreeClient? = null
    @Volatile private var view: HostView? = null
    /**
     * While non-null, publishState reports STATE_ERROR with this text.
     */
    private var hostError: String? = null
    /**
     * Grows by one for each new catalog. Paired with the reported occurrence id it forms
     * nativeQueueKey, so (3, 17) on two ticks resends the queue only once.
     */
    private var epoch = 0L
    @Volatile private var nativeQueueKey: Pair<Long, Long?>? = null

    override fun onCreate() {
        super.onCreate()
        // If storage preparation throws or returns anything but true, the service stops with no
        // session, and onGetRoot then refuses every client.
        if (runCatching { ApplicationDataStorage(this).prepareForStartup() }
                .getOrNull() != true) {
            stopSelf()
            return
        }
        val context = this
        // The session is active with callbacks on the main handler, and its token is the one
        // Auto binds to.
        hostSession = MediaSession(context, "Riff Android Auto").also { session ->
            session.setCallback(HostCommands(), main)
            session.isActive = true
            sessionToken = session.sessionToken
        }
        val future = MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, RiffPlaybackService::class.java)),
        ).buildAsync()
        controllerFuture = future
        // The listener runs through main.post, so controller is assigned on the main thread.
        future.addListener(
            {
                // The service may be destroyed before the connection finishes.
                if (closed) return@addListener
                runCatching { future.get() }
                    .onSuccess { connected ->
                        controller = connected
                        // Every player event republishes state and refreshes the view, so the host
                        // session follows the real player.
                        connected.addListener(object : Player.Listener {
                            override fun onEvents(player: Player, events: Player.Events) {
                                publishState()
                                refreshView()
                            }
                        })
                    }
                    .onFailure { reportUnavailable() }
            },
            { command -> main.post(command) },
        )
        // The ticker starts at once and reschedules itself.
        main.post(ticker)
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserService.BrowserRoot? {
        // Refuses the connection when startup failed or after destroy.
        if (hostSession == null || closed) return null
        return MediaBrowserService.BrowserRoot("aa-root", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserService.Result<MutableList<MediaBrowser.MediaItem>>,
    ) {
        // Remembered so that a view change can call notifyChildrenChanged for this parent.
        subscriptions += parentId
        // Bound the number of remembered parents, dropping the oldest.
        if (subscriptions.size > 256) {
            // Insertion order makes first() the oldest; adding an id already present does not move
            // it.
            subscriptions.remove(subscriptions.first())
        }
        // Detaching lets the result be sent later from the main thread, after the worker has built
        // the rows.
        result.detach()
        worker.execute {
            val rows = runCatching {
                // Root tabs are fixed; other parents are resolved from the current catalog, and no
                // view gives an empty list.
                if (parentId == "aa-root") rootEntries()
                else currentView()?.catalog?.children(parentId) ?: emptyList()
            }
            main.post {
                // After destroy the detached result is never sent.
                if (closed) return@post
                result.sendResult(
                    (rows.getOrNull() ?: emptyList()).map(::browserItem).toMutableList(),
                )
            }
        }
    }

    override fun onDestroy() {
        // Set first so queued worker tasks and pending posts bail out.
        closed = true
        // Drops the ticker and any pending posts.
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        libraryClient?.close()
        controllerFuture?.let(MediaController::releaseFuture)
        hostSession?.release()
        super.onDestroy()
    }

    /**
     * Every second: load the library on the worker if the controller is connected, then publish
     * state and refresh the view.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (closed) return
            if (controller?.isConnected == true) {
                worker.execute { ensureLibrary() }
            }
            publishState()
            refreshView()
            main.postDelayed(this, 1_000)
        }
    }

    /**
     * The model is only used while its projection equals this pair of content mode and audiobook
     * overrides.
     */
    private fun projection(store: PlayerStateStore): PlayerLibraryProjection =
        PlayerLibraryProjection(
            store.loadContentMode(),
            store.loadAudiobookOverrides().toMap(),
        )

    /**
     * Runs on the worker. The client is created once; after that, a model whose projection differs
     * from the wanted one is switched with activateProjection, or reloaded if that returns false.
     */
    private fun ensureLibrary() {
        if (closed) return
        // Returns silently until the process store and UI config exist; the ticker retries every
        // second.
        val store = PlayerProcessStore.current() ?: return
        val config = UiConfig.currentOrNull() ?: return
        val wanted = projection(store)
        val existing = libraryClient
        if (existing == null) {
            val client = PlayerCuetreeClient(
                context = this,
                onLibrary = { next ->
                    model = next
                    main.post {
                        if (!closed) {
                            hostError = null
                            refreshView()
                        }
                    }
                },
                onUnavailable = {
                    main.post {
                        if (!closed) reportUnavailable()
                    }
                },
                onIndexerStatus = {},
                excludedGenreIds = config.excludedGenreIds(),
                projection = {
                    PlayerProcessStore.current()?.let(::projection) ?: PlayerLibraryProjection()
                },
            )
            // A client created after destroy is closed instead of started.
            if (closed) client.close() else client.start()
            libraryClient = client
        } else if (model?.projection != wanted && !existing.activateProjection(wanted)) {
            existing.requestReload()
        }
    }

    /**
     * Returns the cached view when every input is unchanged; otherwise builds a catalog with a new
     * epoch. Returns null when closed, without a store or model, or when the model's projection is
     * stale.
     */
    private fun currentView(): HostView? {
        if (closed) return null
        val store = PlayerProcessStore.current() ?: return null
        val playerModel = model ?: return null
        val profile = store.activeProfile()
        if (playerModel.projection != projection(store)) return null
        val queue = store.loadActiveQueue()
        val raw = store.listPlaylists(profile, true)
        val playlistIdentity = raw.map(::hostPlaylistKey)
        // Reuse needs the same store and model objects, equal profile, queue revision and shuffle
        // flag, and the same playlist keys.
        view?.takeIf {
            it.store === store &&
                it.model === playerModel &&
                it.profile == profile &&
                it.catalog.queue?.revisionId == queue?.revisionId &&
                it.catalog.queue?.checkpoint?.shuffle == queue?.checkpoint?.shuffle &&
                it.playlists == playlistIdentity
        }?.let { return it }
        // Playlists are always projected in MUSIC mode, whatever the stored content mode.
        val playlists = projectPlaylists(
            libraryRoot = playerModel.root,
            playlists = raw,
            tracks = playerModel.retainedTracks,
            contentMode = ContentMode.MUSIC,
        )
        // A missing playlists row throws; every caller wraps this in runCatching, so it ends as no
        // view.
        val root = requireNotNull(rowById(playlists.children, "category:playlists"))
        val next = HostView(
            store = store,
            model = playerModel,
            profile = profile,
            playlists = playlistIdentity,
            catalog = AndroidAutoCatalog(
                epoch = ++epoch,
                root = playerModel.root,
                playlists = root,
                queue = queue,
            ) { queuePosition ->
                queue?.occurrences?.getOrNull(queuePosition)?.let { occurrence ->
                    playerModel.lookup(
                        occurrence.mediaId,
                        queue.catalogContext,
                        queue.catalogOrdinal(queuePosition),
                    ).row
                }
            },
        )
        view = next
        return next
    }

    /**
     * Reads controller metadata on the main thread, builds the view and queue window on the
     * worker, then applies them back on the main thread.
     */
    internal fun refreshView() {
        // Calls made while a refresh is in flight are dropped; the ticker or the next event picks
        // up later changes.
        if (closed || !refreshing.compareAndSet(false, true)) return
        val reported = controller?.mediaMetadata?.extras
            ?.takeIf { it.containsKey("link.roadio.riff.extra.OCCURRENCE_ID") }
            ?.getLong("link.roadio.riff.extra.OCCURRENCE_ID")
        worker.execute {
            val launchView = view
            val hostView = runCatching { currentView() }.getOrNull()
            // Clears the cache so callers such as playSelection see no view.
            if (hostView == null) view = null
            val queue = hostView?.catalog?.queue
            val nextKey = hostView?.catalog?.let { it.epoch to reported }
            // The window is built only when the key changes and the catalog has a queue.
            val nativeQueue = if (nextKey == nativeQueueKey || hostView == null || queue == null)
                null
            else {
                // Uses the occurrence the player reports, or the queue checkpoint's occurrence
                // when it reports none.
                val active = hostView.catalog.activePosition(
                    reported ?: queue.checkpoint.occurrenceId,
                )
                // Each queue item's id is the occurrence id, the same id used by
                // setActiveQueueItemId and onSkipToQueueItem.
                androidAutoQueueWindow(queue.occurrences.size, active).map { position ->
                    MediaSession.QueueItem(
                        description(hostView.catalog.activeEntry(position)),
                        hostView.catalog.occurrenceAt(position).occurrenceId,
                    )
                }
            }
            main.post {
                refreshing.set(false)
                if (closed) return@post
                // If the view went stale while posting, refresh again; refreshing is already
                // false, so the call goes through.
                if (hostView != null && !isCurrent(hostView)) {
                    refreshView()
                    return@post
                }
                // Identity comparison: a new HostView, or a change to or from null, counts as a
                // change.
                if (hostView !== launchView) {
                    // A changed view invalidates every subscribed parent.
                    subscriptions.toList().forEach(::notifyChildrenChanged)
                    // Also refresh fixed top-level tabs independently of
                    // currently stacked browser subscriptions.
                    listOf("aa-album", "aa-artist", "aa-folder", "aa-queue")
                        .forEach(::notifyChildrenChanged)
                }
                // A null key after a non-null one clears the session queue.
                if (nextKey != nativeQueueKey) {
                    nativeQueueKey = nextKey
                    hostSession?.setQueue(nativeQueue.orEmpty())
                    hostSession?.setQueueTitle("Current queue")
                }
            }
        }
    }

    /**
     * Captures the view on the main thread, then checks on the worker that it is still current; a
     * mismatch throws so onFailure reports unavailable.
     */
    private fun playSelection(mediaId: String) {
        val issued = view ?: run {
            reportUnavailable()
            return
        }
        worker.execute {
            runCatching {
                if (currentView() !== issued || !isCurrent(issued)) {
                    throw IllegalStateException("Catalog changed")
                }
                // A selection either jumps to an occurrence in the existing queue revision or
                // builds a new manual queue from a container.
                when (val request = issued.catalog.selection(mediaId)) {
                    is AutoPlayRequest.Occurrence -> main.post {
                        if (isCurrent(issued)) {
                            PlayerPlaybackBridge.requestQueueOccurrence(
                                request.revision,
                                request.occurrenceId,
                            )
                        }
                    }

                    is AutoPlayRequest.Context -> {
                        // A missing projection throws into onFailure.
                        val projection = requireNotNull(
                            contextualPlayProjection(
                                request.container,
                                request.selectedId,
                            ),
                        )
                        // The isCurrent lambda lets materialization check the issued view while it
                        // works; the content mode follows the model's projection.
                        materializeManualQueue(
                            store = issued.store,
                            profileId = issued.profile,
                            projection = projection,
                            root = issued.model.root,
                            contentMode = if (
                                issued.model.projection.contentMode ==
                                StoredContentMode.AUDIOBOOK
                            ) {
                                ContentMode.AUDIOBOOK
                            } else {
                                ContentMode.MUSIC
                            },
                        ) { isCurrent(issued) }
                        // The main thread checks again before requesting a queue reload.
                        main.post {
                            if (isCurrent(issued)) {
                                hostError = null
                                PlayerPlaybackBridge.requestQueueReload()
                                refreshView()
                            }
                        }
                    }
                }
            }.onFailure { main.post { if (!closed) reportUnavailable() } }
        }
    }

    /** True while the issued view still matches the live model, store and
     *  active profile. */
    private fun isCurrent(issued: HostView): Boolean =
        !closed &&
            model === issued.model &&
            PlayerProcessStore.current() === issued.store &&
            issued.store.activeProfile() == issued.profile

    /**
     * Main thread. Error wins over everything, then connecting, buffering, playing, stopped for
     * idle, else paused; a player both buffering and playing reports BUFFERING.
     */
    internal fun publishState() {
        val host = hostSession ?: return
        val current = controller?.takeIf { it.isConnected }
        val extras = controller?.mediaMetadata?.extras
        val queue = view?.catalog?.queue
        val state = when {
            hostError != null -> PlaybackState.STATE_ERROR
            current == null -> PlaybackState.STATE_CONNECTING
            current.playbackState == Player.STATE_BUFFERING -> PlaybackState.STATE_BUFFERING
            current.isPlaying -> PlaybackState.STATE_PLAYING
            current.playbackState == Player.STATE_IDLE -> PlaybackState.STATE_STOPPED
            else -> PlaybackState.STATE_PAUSED
        }
        // These base actions are always advertised; skip and seek are added only when the player
        // allows the command.
        var actions = PlaybackState.ACTION_STOP or
            PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
        if (current?.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) == true) {
            actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        }
        if (current?.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) == true) {
            actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        }
        if (current?.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) == true) {
            actions = actions or PlaybackState.ACTION_SEEK_TO
        }
        // This extra action flag is advertised only while the view has a queue.
        if (queue != null) actions = actions or PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM
        val playback = PlaybackState.Builder()
            .setActions(actions)
            .setState(
                state,
                current?.currentPosition ?: 0L,
                if (current?.isPlaying == true) current.playbackParameters.speed else 0f,
            )
        if (extras?.containsKey("link.roadio.riff.extra.OCCURRENCE_ID") == true) {
            playback.setActiveQueueItemId(
                extras.getLong("link.roadio.riff.extra.OCCURRENCE_ID"),
            )
        }
        // Custom actions need a connected controller; the labels show the current mode, and
        // shuffle is hidden for audiobook queues or when there is no queue.
        current?.let {
            playback.addCustomAction(
                REPEAT,
                if (it.repeatMode == Player.REPEAT_MODE_OFF) "Repeat off" else "Repeat on",
                R.drawable.ic_repeat,
            )
            if (queue != null && !queue.audiobook) {
                playback.addCustomAction(
                    SHUFFLE,
                    if (it.shuffleModeEnabled) "Shuffle on" else "Shuffle off",
                    R.drawable.ic_shuffle,
                )
            }
        }
        hostError?.let(playback::setErrorMessage)
        host.setPlaybackState(playback.build())
        current?.let { player ->
            val meta = player.mediaMetadata
            val metadata = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, meta.title?.toString())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, meta.artist?.toString())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, meta.albumTitle?.toString())
            // An unknown duration is not positive, so it is left out rather than sent.
            if (player.duration > 0) {
                metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, player.duration)
            }
            host.setMetadata(metadata.build())
        }
    }

    /**
     * Cleared again by onPlay, a new model or a successful selection.
     */
    private fun reportUnavailable() {
        hostError = "Riff is not ready. Open Riff on the phone and reopen this section."
        publishState()
        Log.w("RiffAndroidAuto", "host_request_unavailable")
    }

    /**
     * These ids must match the tabs notified in refreshView and the root check in onLoadChildren.
     */
    private fun rootEntries(): List<AutoMediaEntry> = listOf(
        AutoMediaEntry("aa-album", "Album", browsable = true),
        AutoMediaEntry("aa-artist", "Artist", browsable = true),
        AutoMediaEntry("aa-folder", "Folder", browsable = true),
        AutoMediaEntry("aa-queue", "Queue", browsable = true),
    )

    private fun description(entry: AutoMediaEntry): MediaDescription =
        MediaDescription.Builder()
            .setMediaId(entry.id)
            .setTitle(entry.title)
            .setSubtitle(entry.subtitle)
            .build()

    private fun browserItem(entry: AutoMediaEntry): MediaBrowser.MediaItem {
        // The flags combine, so an entry may be both browsable and playable.
        val flags = (if (entry.browsable) MediaBrowser.MediaItem.FLAG_BROWSABLE else 0) or
            (if (entry.playable) MediaBrowser.MediaItem.FLAG_PLAYABLE else 0)
        return MediaBrowser.MediaItem(description(entry), flags)
    }

    /**
     * Runs on the main handler; every command except selection and queue skip is ignored without a
     * connected controller.
     */
    private inner class HostCommands : MediaSession.Callback() {
        override fun onPlay() {
            hostError = null
            controller?.takeIf { it.isConnected }?.apply {
                // An idle player must be prepared before play has any effect.
                if (playbackState == Player.STATE_IDLE) prepare()
                play()
            }
        }

        override fun onPause() {
            controller?.takeIf { it.isConnected }?.pause()
        }

        override fun onStop() {
            controller?.takeIf { it.isConnected }?.stop()
        }

        override fun onSkipToNext() {
            controller?.takeIf { it.isConnected }?.seekToNext()
        }

        override fun onSkipToPrevious() {
            controller?.takeIf { it.isConnected }?.seekToPrevious()
        }

        override fun onSeekTo(pos: Long) {
            controller?.takeIf {
                it.isConnected && it.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            }?.seekTo(pos.coerceAtLeast(0))
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            mediaId?.let(::playSelection)
        }

        override fun onSkipToQueueItem(id: Long) {
            // The id is the occurrence id from the queue items, sent with the cached view's
            // revision.
            view?.catalog?.queue?.let { queue ->
                PlayerPlaybackBridge.requestQueueOccurrence(queue.revisionId, id)
            }
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
            val target = controller?.takeIf { it.isConnected } ?: return
            when (action) {
                // Any mode other than off, including repeat-one, turns repeat off; off goes to
                // repeat-all.
                REPEAT -> target.setRepeatMode(
                    if (target.repeatMode == Player.REPEAT_MODE_OFF) {
                        Player.REPEAT_MODE_ALL
                    } else {
                        Player.REPEAT_MODE_OFF
                    },
                )

                SHUFFLE -> {
                    val queue = view?.catalog?.queue
                    // The same rule as the published action, so shuffle never toggles for
                    // audiobooks.
                    if (queue != null && !queue.audiobook) {
                        target.setShuffleModeEnabled(!target.shuffleModeEnabled)
                    }
                }
            }
        }
    }
}
