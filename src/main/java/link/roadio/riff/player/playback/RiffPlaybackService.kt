/*
 * Runs the background media session that plays the app's persisted active queue through ExoPlayer.
 * Startup waits for storage and configuration, then a library client delivers library and catalog
 * snapshots; reloadIfReady prepares the stored queue on queueExecutor and installQueue hands it to
 * the player on the main thread. While items load, riff-occurrence URIs are turned into concrete
 * source URIs on sourceExecutor, with a timeout and fallback to other bindings. Player events feed
 * coalesced checkpoint writes, play-attempt and start-qualification records, and completion saves,
 * all run on the single stateExecutor. Most fields are main-thread state; executionPlan,
 * resolvedBindings, playbackCatalog and artworkGeneration are also read from loader threads.
 */
package link.roadio.riff.player.playback

import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.FileDescriptor
import java.io.IOException
import java.io.PrintWriter
import java.util.Arrays
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import link.roadio.riff.StartupTrace
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.playback.StockPlayback
import link.roadio.riff.player.artwork.ArtworkKey
import link.roadio.riff.player.artwork.PlayerArtworkLoader
import link.roadio.riff.player.artwork.PlayerArtworkResolver
import link.roadio.riff.player.core.playback.AudiobookAudioParameters
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.core.settings.PlayerDataLocation
import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.storage.PlaybackCheckpoint
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.ui.ArtworkUiState
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter
import link.roadio.riff.ui.UiConfig
import link.roadio.riff.userstate.BoundedReadList
import link.roadio.riff.userstate.StartQualification

/**
 * Owns the player, the session and the persistence flow. Work that touches the store runs on
 * stateExecutor, and its results come back through main.post, where serviceDestroyed and token
 * checks drop stale answers.
 */
class RiffPlaybackService : MediaSessionService() {
  /**
   * Names the current item by queue revision, occurrence and media id. Equality covers all three,
   * so the same occurrence in a newly installed revision counts as a different item.
   */
  internal data class PlaybackIdentity(
    val queueRevisionId: Long,
    val occurrenceId: Long,
    val mediaId: MediaId,
  )

  /**
   * Holds the position captured when playback stopped, so resume and checkpoints use it rather
   * than the live player position. atQueueEnd makes the next play restart from the first item in
   * play order.
   */
  internal data class StoppedPlayback(
    val identity: PlaybackIdentity,
    val positionMs: Long,
    val atQueueEnd: Boolean,
  )

  /**
   * Immutable snapshot passed from the main thread to the checkpoint drain. pendingCheckpoint
   * holds only one of these, so a newer write replaces an older one that has not yet been saved.
   */
  private data class CheckpointWrite(
    val queueRevisionId: Long,
    val checkpoint: PlaybackCheckpoint,
    val profileId: Int,
    val audiobook: Boolean,
    val reactivateCompleted: Boolean,
  )

  /**
   * Records the source and URI chosen for one occurrence. It is cached in resolvedBindings by
   * occurrence id only, so readers must also compare queueRevisionId.
   */
  private data class ResolvedBinding(
    val queueRevisionId: Long,
    val occurrenceId: Long,
    val mediaId: MediaId,
    val source: PlaybackSourceRef,
    val uri: Uri,
  )

  /**
   * Records the last chapter-marker index seen for an occurrence, so crossing into a new marker
   * during normal playback can be detected.
   */
  private data class MarkerCheckpoint(
    val occurrenceId: Long,
    val markerIndex: Int,
  )

  /**
   * Part of every ArtworkKey. It is bumped when the library generation changes or the queue is
   * cleared, which makes keys built earlier stale. It is volatile because loader threads read it
   * through artworkKey.
   */
  @Volatile private var artworkGeneration = 0L
  private lateinit var artworkLoader: PlayerArtworkLoader
  /**
   * Key and bitmap presence from the last UI artwork read. It lets the read log fire only when one
   * of them changes.
   */
  private var artworkReadTrace: Pair<ArtworkKey, Boolean>? = null
  private var attemptBook = false
  private var attemptId: Long? = null
  private var attemptIdentity: PlaybackIdentity? = null
  /**
   * Increases with each beginAttempt. A store reply is applied only if its ordinal still matches.
   */
  private var attemptOrdinal = 0L
  internal lateinit var audioFocus: NavigationAudioFocus
  /**
   * False while audiobook projection and speed are being reloaded. reloadIfReady will not prepare
   * a queue during that time.
   */
  private var audiobookParametersReady = false
  private var audiobookParametersToken = 0L
  private var audiobookProjection: PlayerLibraryProjection? = null
  private var audiobookRewindPreviousThresholdMs = 0L
  /**
   * Written by the checkpoint drain on stateExecutor and read by the flush callback that the
   * bridge queues there.
   */
  @Volatile private var checkpointFailure = false
  /**
   * While it equals the active revision, the queue counts as finished: checkpoints are skipped and
   * no new attempts begin until playback is reactivated.
   */
  private var completedQueueRevisionId: Long? = null
  internal lateinit var exoPlayer: ExoPlayer
  /**
   * True while media sources or players are being swapped. rememberStop, persistCheckpoint,
   * beginAttempt and observePlayback return early so listener callbacks fired during the swap have
   * no effect.
   */
  private var installingQueue = false
  private var lastItem: PlaybackIdentity? = null
  private var lastKnownDurationMs: Long? = null
  private var lastKnownPositionMs = 0L
  private var library: PlayerLibraryModel? = null
  private lateinit var libraryClient: PlayerCuetreeClient
  private var markerCheckpoint: MarkerCheckpoint? = null
  private lateinit var mediaSession: MediaSession
  private lateinit var mediaUriResolver: PlayerMediaUriResolver
  private var musicRewindPreviousThresholdMs = 0L
  /**
   * Number of open data-source reads, guarded by sourceReadGate. When it returns to zero,
   * sourceIdle is completed.
   */
  private var openSourceReads = 0
  /**
   * Volatile because the catalog supplier passed to prepareQueue reads it on queueExecutor.
   */
  @Volatile private var playbackCatalog: PlayerPlaybackCatalog? = null
  private lateinit var playbackMediaSourceFactory: MediaSource.Factory
  private var preparedQueue: PreparedQueue? = null
  private var qualification: StartQualification? = null
  private var qualificationSent = false
  private var queueMediaSource: QueueMediaSource? = null
  private var queuePreparation: Future<*>? = null
  /**
   * Bumped whenever preparation is requested or cancelled. A finished preparation whose token no
   * longer matches is ignored.
   */
  private var queuePreparationToken = 0L
  /**
   * Future that grant removal waits on; it is completed and cleared when the last open source read
   * closes.
   */
  private var sourceIdle: CompletableFuture<Unit>? = null
  /**
   * Temporary player that serves the session until the configuration loads. It is released once
   * the real player takes over.
   */
  private var startupPlayer: ExoPlayer? = null
  internal var stoppedPlayback: StoppedPlayback? = null
  private lateinit var transportPlayer: Player
  private val main = Handler(Looper.getMainLooper())
  /**
   * Single thread so store work runs one task at a time, in order. Flush and quiesce callbacks
   * depend on running after drains queued earlier.
   */
  private val stateExecutor = Executors.newSingleThreadExecutor()
  private val queueExecutor = Executors.newSingleThreadExecutor()
  private val sourceExecutor = Executors.newSingleThreadExecutor()
  /**
   * Atomic because data-source threads read the active plan while the main thread replaces it.
   */
  private val executionPlan = AtomicReference<QueueExecutionPlan?>()
  private val resolvedBindings = ConcurrentHashMap<Long, ResolvedBinding>()
  private val sourceReadGate = Any()
  private val failurePass = PlaybackFailurePass()
  /**
   * Starts true so the first reloadIfReady that finds a catalog, a store and ready audiobook
   * parameters loads the stored queue.
   */
  private var reloadPending = true
  private val replayGainStreamGains = ReplayGainStreamGains()
  private var replayGainMode: PlayerReplayGainMode = PlayerReplayGainMode.F
  private var replayGainTarget: PlayerReplayGainTarget = PlayerReplayGainTarget.LUFS_23
  private var audiobookSpeed: AudiobookSpeed = AudiobookSpeed.NORMAL
  /**
   * Decides when a periodic checkpoint is due; it is fed submit, cancel and failure events from
   * this class.
   */
  private val checkpointCadence = CheckpointCadence(SystemClock.elapsedRealtime())
  private val pendingCheckpoint = AtomicReference<CheckpointWrite?>()
  private val checkpointDrainScheduled = AtomicBoolean()
  private val serviceDestroyed = AtomicBoolean()
  /**
   * Clock source for StartQualification observations.
   */
  private var playbackClock: () -> Long = SystemClock::elapsedRealtime

  /**
   * A notification provider is set before any early return, so the session service always has one.
   */
  override fun onCreate() {
    super.onCreate()
    setMediaNotificationProvider(
      PlaybackNotificationProvider(
        DefaultMediaNotificationProvider.Builder(this)
          .build(),
      ),
    )
    // A failure while preparing storage counts as not ready. The service stops instead of running
    // without its data root.
    if (!runCatching { ApplicationDataStorage(this).prepareForStartup() }.getOrDefault(false)) {
      Log.i(TAG, "startup_waiting_for_selected_storage")
      stopSelf()
      return
    }
    // If the configuration is already cached in the process, the real player is built at once and
    // no provisional player is needed.
    val loadedConfig = UiConfig.currentOrNull()
    if (loadedConfig != null) {
      initializePlayback(loadedConfig)
      return
    }
    // Builds a provisional player from default settings so a session exists at once. Its
    // seek-to-previous window is the larger of the two thresholds; for example, 3 s for music and
    // 10 s for audiobooks gives 10 000 ms.
    val defaults = UiConfig.defaults(this)
    val provisional =
      ExoPlayer.Builder(this)
        .setMaxSeekToPreviousPositionMs(
          max(
            defaults.long("player.rewindPreviousThresholdSeconds.music"),
            defaults.long("player.rewindPreviousThresholdSeconds.audiobook"),
          ) * 1000L,
        )
        .build()
    startupPlayer = provisional
    mediaSession = MediaSession.Builder(this, provisional).setCallback(sessionCallback).build()
    // Loads the configuration off the main thread, then finishes setup on it.
    stateExecutor.execute {
      val loaded = runCatching { UiConfig.load(this) }
      main.post {
        // The service may have been destroyed while the configuration was loading; releasing
        // resources again would then be wrong.
        if (serviceDestroyed.get()) return@post
        val config = loaded.getOrElse { error ->
          Log.e(TAG, "startup_configuration_unavailable type=${error.javaClass.simpleName}")
          stopSelf()
          return@post
        }
        // Read before the swap, so a play that a controller sent to the provisional player carries
        // over to the real one.
        val playWhenReady = provisional.playWhenReady
        initializePlayback(config)
        // initializePlayback can stop the service before exoPlayer exists, so the carry-over is
        // applied only if it was created.
        if (::exoPlayer.isInitialized) audioFocus.setPlayWhenReady(playWhenReady)
        provisional.release()
        startupPlayer = null
      }
    }
  }

  /**
   * Builds the real pipeline in a fixed order. Thresholds and the media source factory must be set
   * before createExoPlayer reads them, and the player must exist before audio focus, the transport
   * wrapper and the session are wired to it.
   */
  private fun initializePlayback(config: UiConfig) {
    if (!ApplicationDataStorage(this).selectedRootAvailable()) {
      stopSelf()
      return
    }
    // Uses the stored ReplayGain settings when a store is already open; otherwise the field
    // defaults stay until the store opens below.
    PlayerProcessStore.current()
      ?.loadSettings(PlayerDataLocation.HU)
      ?.let { settings ->
        replayGainMode = settings.replayGainMode
        replayGainTarget = settings.replayGainTarget
      }
    replayGainStreamGains.setTarget(replayGainTarget)
    // The configuration gives seconds and the player uses milliseconds; for example, 5 becomes
    // 5000.
    musicRewindPreviousThresholdMs =
      config.long("player.rewindPreviousThresholdSeconds.music") * 1000L
    audiobookRewindPreviousThresholdMs =
      config.long("player.rewindPreviousThresholdSeconds.audiobook") * 1000L
    val excludedGenreIds = config.excludedGenreIds()
    // Every library-client callback re-posts to the main thread and checks serviceDestroyed before
    // touching state.
    libraryClient =
      PlayerCuetreeClient(
        context = this,
        onLibrary = { nextLibrary ->
          main.post {
            if (serviceDestroyed.get()) return@post
            library = nextLibrary
            // A new library generation invalidates cached artwork. The current item's artwork is
            // then selected again so the session picks up the new art.
            if (artworkGeneration != nextLibrary.generation) {
              artworkGeneration = nextLibrary.generation
              artworkLoader.invalidate(nextLibrary.generation)
              currentIdentity()?.let { selectArtwork(it.queueRevisionId, it.occurrenceId) }
            }
            replayGainStreamGains.replace(nextLibrary.replayGainByMediaId)
            reloadIfReady()
            audioFocus.refreshContentType()
            refreshAudiobookParameters()
          }
        },
        onUnavailable = { reason ->
          Log.w(TAG, "library_unavailable reason=${reason.take(120)}")
        },
        onIndexerStatus = {},
        excludedGenreIds = excludedGenreIds,
        projection = {
          val store = PlayerProcessStore.current()
          PlayerLibraryProjection(
            store?.loadContentMode() ?: StoredContentMode.MUSIC,
            (store?.loadAudiobookOverrides() ?: emptyMap()).toMap(),
          )
        },
        onPlaybackCatalog = { nextCatalog ->
          main.post {
            if (serviceDestroyed.get()) return@post
            val previous = playbackCatalog
            playbackCatalog = nextCatalog
            // A catalog that changes during an in-flight preparation marks the reload pending, so
            // the result is redone against the new catalog.
            if (queuePreparation != null && previous !== nextCatalog) reloadPending = true
            reloadIfReady()
          }
        },
      )
    mediaUriResolver = PlayerMediaUriResolver(contentResolver, libraryClient::resolveGrantTreeUri)
    val artworkResolver = PlayerArtworkResolver(contentResolver, libraryClient::resolveGrantTreeUri)
    artworkLoader = PlayerArtworkLoader(artworkResolver::resolveResult, onSessionArtworkReady = ::sessionArtworkReady)
    // Each data source wraps the default one, counts open reads through beginSourceRead and
    // rewrites queue URIs through resolveDataSpec.
    val resolvingFactory =
      DataSource.Factory {
        BindingFallbackDataSource(DefaultDataSource.Factory(this), ::beginSourceRead, ::resolveDataSpec)
      }
    playbackMediaSourceFactory = StockPlayback.sources(resolvingFactory)
    // Created only after playbackMediaSourceFactory and both rewind thresholds are set, because
    // createExoPlayer reads them.
    exoPlayer = createExoPlayer(replayGainMode)
    audioFocus = createAudioFocus(exoPlayer)
    exoPlayer.addListener(playerEvents)
    // Registers an analytics listener that overrides nothing.
    exoPlayer.addAnalyticsListener(object : AnalyticsListener {})
    transportPlayer = createTransportPlayer(exoPlayer)
    // Reuses the session built for the provisional player and points it at the new transport
    // player.
    if (::mediaSession.isInitialized) {
      mediaSession.player = transportPlayer
    } else {
      mediaSession = MediaSession.Builder(this, transportPlayer).setCallback(sessionCallback).build()
    }
    // Exposes reload, resume, transport, checkpoint, storage, ReplayGain, artwork, jump and
    // grant-removal entry points to the rest of the app through the bridge.
    PlayerPlaybackBridge.attach(
      this,
      ::requestReload,
      {
        libraryClient.start()
        libraryClient.requestReload()
        refreshAudiobookParameters()
      },
      ::dispatchPrevious,
      ::dispatchNext,
      { persistCheckpoint() },
      { complete: (Boolean) -> Unit ->
        persistCheckpoint(immediate = true)
        // The flush runs on the single stateExecutor, so any checkpoint drain queued by the
        // persist call runs first. complete then reports whether the last save succeeded.
        stateExecutor.execute { complete(!checkpointFailure) }
      },
      ::quiesceForStorageChange,
      ::changeReplayGainSettings,
      ::refreshAudiobookParameters,
      { queueRevisionId: Long?, occurrenceId: Long?, bindingId: Long? ->
        if (queueRevisionId == null || occurrenceId == null || bindingId == null) {
          null
        } else {
          val key = ArtworkKey(queueRevisionId, occurrenceId, bindingId, artworkGeneration)
          val state = artworkLoader.artworkFor(key)
          val trace = key to (state?.bitmap != null)
          // Logs only when the key or bitmap presence changes, so repeated UI reads of the same
          // state stay quiet.
          if (artworkReadTrace != trace) {
            artworkReadTrace = trace
            Log.i(
              "RiffArtwork",
              "ui_read key=$key cached=${state != null} bitmap=${state?.bitmap != null}",
            )
          }
          // Gives the UI a placeholder tied to the binding while the loader has nothing cached.
          state ?: ArtworkUiState(bindingId)
        }
      },
      { queueRevisionId: Long, occurrenceId: Long ->
        val plan = executionPlan.get()
        // Jumps only within the installed revision; an id from an older queue does nothing.
        val occurrence =
          plan?.takeIf { it.queue.revisionId == queueRevisionId }?.occurrences?.get(occurrenceId)
        if (occurrence != null) {
          exoPlayer.seekTo(occurrence.occurrence.ordinal, 0)
          // Clears the frozen stop first, so requestPlayback does not seek back to where playback
          // was paused.
          stoppedPlayback = null
          requestPlayback(true)
        }
      },
      ::stopForSafGrantRemoval,
    )
    // Starts the one-second loop that drives marker checkpoints, periodic checkpoints and attempt
    // observation.
    main.post(checkpointTicker)
    stateExecutor.execute {
      // Opening the store can do I/O, so it runs on stateExecutor. The minimum bookmark spacing
      // comes from the configuration.
      val store = PlayerProcessStore.open(this, config.long("player.bookmarkMinSpacingSeconds"))
      val settings = store?.loadSettings(PlayerDataLocation.HU)
      main.post {
        if (serviceDestroyed.get()) return@post
        // Settings read from the opened store replace those applied at startup; this rebuilds the
        // player only if the mode differs.
        settings?.let { changeReplayGainSettings(it.replayGainMode, it.replayGainTarget) }
        // Only an explicitly missing grant keeps the library client stopped.
        if (runCatching { PlayerSafGrantStore(this).hasPersistedReadGrant() }.getOrNull() != false) {
          libraryClient.start()
        }
        // Parameters are loaded and a reload is attempted now that a store may exist; each call
        // returns early if its inputs are not ready.
        refreshAudiobookParameters()
        reloadIfReady()
        Log.i(TAG, "player_state_ready available=${store != null}")
      }
    }
    Log.i(
      TAG,
      "media3_service_created version=1.12.0-rc01 " +
        "replay_gain=${replayGainMode.name} " +
        "target=${replayGainTarget.displayValue} state=initializing",
    )
  }

  /**
   * Returns null until a session exists, so controllers cannot connect before setup.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
    if (::mediaSession.isInitialized) mediaSession else null

  /**
   * Writes the startup trace, then player state and the current item's clipping bounds. Player
   * state is skipped if the player was never created.
   */
  override fun dump(
    fd: FileDescriptor,
    writer: PrintWriter,
    args: Array<out String>,
  ) {
    StartupTrace.dump(writer)
    if (!::exoPlayer.isInitialized) return
    val info = exoPlayer
    writer.println(
      "media3_state=${info.playbackState} play_when_ready=${info.playWhenReady} " +
        "is_playing=${info.isPlaying}",
    )
    val item = info.currentMediaItem
    val clipping = item?.clippingConfiguration
    writer.println(
      "media3_index=${info.currentMediaItemIndex} position_ms=${info.currentPosition} " +
        "duration_ms=${info.duration}",
    )
    writer.println(
      "clip_begin_us=${clipping?.startPositionUs} " +
        "clip_end_us=${clipping?.endPositionUs}",
    )
  }

  /**
   * Marks the service destroyed first so pending posted tasks do nothing. The final checkpoint is
   * queued while the player still exists. Queue and source work are interrupted, while
   * stateExecutor drains its queued saves for up to two seconds before the service finishes.
   */
  override fun onDestroy() {
    serviceDestroyed.set(true)
    main.removeCallbacks(checkpointTicker)
    persistCheckpoint(immediate = true)
    suspendAttemptObservation()
    PlayerPlaybackBridge.detach(this)
    if (::libraryClient.isInitialized) libraryClient.close()
    if (::artworkLoader.isInitialized) artworkLoader.close()
    if (::mediaSession.isInitialized) mediaSession.release()
    if (::audioFocus.isInitialized) audioFocus.close()
    if (::exoPlayer.isInitialized) exoPlayer.release()
    startupPlayer?.release()
    startupPlayer = null
    queuePreparation?.cancel(true)
    queueExecutor.shutdownNow()
    sourceExecutor.shutdownNow()
    stateExecutor.shutdown()
    runCatching { stateExecutor.awaitTermination(2, TimeUnit.SECONDS) }
    super.onDestroy()
  }

  /**
   * Cancels any running preparation and bumps the token so its late result is dropped, then
   * reloads from the store.
   */
  internal fun requestReload() {
    queuePreparationToken += 1L
    queuePreparation?.cancel(true)
    queuePreparation = null
    reloadPending = true
    reloadIfReady()
  }

  /**
   * Marks parameters not ready so reloads wait, and takes a new token so only the latest load is
   * applied.
   */
  internal fun refreshAudiobookParameters() {
    audiobookParametersReady = false
    val token = ++audiobookParametersToken
    stateExecutor.execute {
      val store = PlayerProcessStore.current() ?: return@execute
      val loaded =
        runCatching {
          val profile = store.activeProfile()
          PlayerLibraryProjection(
            store.loadContentMode(profile),
            store.loadAudiobookOverrides(profile).toMap(),
          ) to store.loadAudiobookSpeed(profile)
        }
      main.post {
        // Drops the result if a newer refresh started, the service was destroyed, or the open
        // store changed while loading.
        if (serviceDestroyed.get() || token != audiobookParametersToken || PlayerProcessStore.current() !== store) {
          return@post
        }
        loaded.onSuccess { (projection, speed) ->
          audiobookProjection = projection
          audiobookParametersReady = true
          audiobookSpeed = speed
          // If the library's projection differs, asks the client to activate the new one, or
          // reloads the library if it cannot.
          if (library?.projection != projection) {
            if (!libraryClient.activateProjection(projection)) libraryClient.requestReload()
          }
          applyAudiobookParameters()
          reloadIfReady()
        }.onFailure { error ->
          Log.w(TAG, "audiobook_parameters_unavailable", error)
        }
      }
    }
  }

  /**
   * Applies speed and audio parameters for the current item, chosen by whether it is a book.
   */
  private fun applyAudiobookParameters() {
    if (!::exoPlayer.isInitialized) return
    exoPlayer.applyAudiobookAudioParameters(
      AudiobookAudioParameters.resolve(currentContentIsBook(), audiobookSpeed),
    )
  }

  /**
   * Mode N uses the stock renderers; every other mode uses the ReplayGain renderers, which read
   * gains from replayGainStreamGains. Passing false with the audio attributes leaves audio focus
   * to NavigationAudioFocus rather than ExoPlayer.
   */
  private fun createExoPlayer(mode: PlayerReplayGainMode): ExoPlayer {
    val renderersFactory =
      if (mode == PlayerReplayGainMode.N) {
        StockPlayback.renderers(this)
      } else {
        ReplayGainRenderersFactory(this, mode, replayGainStreamGains)
      }
    return ExoPlayer.Builder(this, renderersFactory)
      .setMaxSeekToPreviousPositionMs(
        max(musicRewindPreviousThresholdMs, audiobookRewindPreviousThresholdMs),
      )
      .setMediaSourceFactory(playbackMediaSourceFactory)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA)
          .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
          .build(),
        false,
      )
      .setHandleAudioBecomingNoisy(true)
      .setWakeMode(C.WAKE_MODE_LOCAL)
      .build()
  }

  /**
   * The focus helper asks, through the lambda, whether the current item is a book each time it
   * needs the content type.
   */
  private fun createAudioFocus(player: ExoPlayer): NavigationAudioFocus =
    NavigationAudioFocus(this, player, main) { currentContentIsBook() }

  /**
   * TransportPlayer sends session transport commands through the service's own logic and hides
   * queue editing from controllers.
   */
  private fun createTransportPlayer(player: ExoPlayer): Player = TransportPlayer(player, this)

  /**
   * Requests to play are ignored while a media-folder grant is being removed.
   */
  internal fun requestPlayback(requested: Boolean) {
    if (requested && PlayerPlaybackBridge.safGrantRemovalPending) return
    // On pause, the stop is captured before the play request drops, so the frozen position is the
    // one at the moment of pausing.
    if (!requested) {
      rememberStop()
      audioFocus.setPlayWhenReady(false)
      persistCheckpoint(immediate = true)
      return
    }
    failurePass.reset()
    val plan = executionPlan.get()
    // Re-prepares after an error, or when a plan is installed but the player has gone idle, so
    // that play can start.
    if (exoPlayer.playerError != null || (plan != null && exoPlayer.playbackState == Player.STATE_IDLE)) {
      exoPlayer.prepare()
    }
    seekForPlay()
    // Starts a new attempt when the item changed since the last attempt or the queue had been
    // completed.
    currentIdentity()?.let { identity ->
      if (identity != attemptIdentity || completedQueueRevisionId == identity.queueRevisionId) {
        beginAttempt()
      }
    }
    stoppedPlayback = null
    audioFocus.setPlayWhenReady(true)
    // If focus did not grant play, the position is frozen as a stop so checkpoints keep it.
    if (!audioFocus.playRequested) rememberStop()
    persistCheckpoint(immediate = true)
  }

  /**
   * Decides where play resumes after a stop in the same revision. A stop at the queue end restarts
   * at the first item in play order at 0. A stop on the current item resumes at its saved
   * position. An item skipped to while paused starts at 0.
   */
  private fun seekForPlay() {
    val queue = preparedQueue ?: return
    val identity = currentIdentity() ?: return
    val stop =
      stoppedPlayback
        ?.takeIf { it.identity.queueRevisionId == identity.queueRevisionId }
        ?: return
    val terminal = identity == stop.identity && (stop.atQueueEnd || isAtQueueEnd(stop.positionMs))
    val ordinal =
      if (terminal) {
        if (exoPlayer.shuffleModeEnabled) queue.shuffleOrder.first() else 0
      } else {
        exoPlayer.currentMediaItemIndex
      }
    val position = if (identity == stop.identity && !terminal) stop.positionMs else 0L
    // Skips the seek when the player is already at the target, which avoids a needless
    // discontinuity.
    if (!terminal && ordinal == exoPlayer.currentMediaItemIndex && position == exoPlayer.currentPosition) return
    exoPlayer.seekTo(ordinal, position)
  }

  /**
   * True only when the position has reached a known duration and the current index is the last in
   * play order. For example, with duration 180 000 and position 180 000 on the last item the
   * result is true; an unknown duration gives false.
   */
  internal fun isAtQueueEnd(positionMs: Long): Boolean {
    val queue = preparedQueue ?: return false
    val duration = exoPlayer.duration
    if (duration <= 0L || positionMs < duration) return false
    return (if (exoPlayer.shuffleModeEnabled) queue.shuffleOrder.lastOrNull() else queue.occurrences.lastIndex) ==
      exoPlayer.currentMediaItemIndex
  }

  internal fun rememberStop() {
    // Keeps the first captured stop. Later calls do not move it, except through seekAndUpdateStop.
    if (installingQueue || stoppedPlayback != null) return
    val identity = currentIdentity() ?: return
    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
    stoppedPlayback =
      StoppedPlayback(
        identity = identity,
        positionMs = position,
        atQueueEnd = isAtQueueEnd(position),
      )
  }

  /**
   * While paused, a seek within the same item moves the frozen stop to the new position so resume
   * and checkpoints follow the seek. A stop at the queue end, or one left by changing item, is
   * kept as it was.
   */
  private inline fun seekAndUpdateStop(seek: () -> Unit) {
    if (!exoPlayer.playWhenReady) rememberStop()
    val stopped = stoppedPlayback
    val previousIdentity = currentIdentity()
    seek()
    if (stopped != null && !stopped.atQueueEnd && stopped.identity == previousIdentity &&
      previousIdentity == currentIdentity()
    ) {
      val position = exoPlayer.currentPosition.coerceAtLeast(0L)
      stoppedPlayback =
        stopped.copy(
          positionMs = position,
          atQueueEnd = isAtQueueEnd(position),
        )
    }
    persistCheckpoint()
  }

  internal fun changeReplayGainSettings(
    nextMode: PlayerReplayGainMode,
    nextTarget: PlayerReplayGainTarget,
  ) {
    // Must run on the main thread because it swaps the player that every field here refers to.
    check(Looper.myLooper() == Looper.getMainLooper())
    // A change of target alone retunes the gains in place and keeps the current player.
    if (nextMode == replayGainMode) {
      if (nextTarget == replayGainTarget) return
      val previousTarget = replayGainTarget
      replayGainTarget = nextTarget
      replayGainStreamGains.setTarget(nextTarget)
      Log.i(
        TAG,
        "replay_gain_target_changed mode=${nextMode.name} " +
          "from=${previousTarget.displayValue} to=${nextTarget.displayValue} " +
          "ramp_ms=75",
      )
      return
    }
    // A mode change needs a new renderer set, so a fresh player is built and the queue, position,
    // repeat, shuffle and play request are moved onto it.
    val previousPlayer = exoPlayer
    val previousMode = replayGainMode
    val previousTarget = replayGainTarget
    val replacement =
      runCatching { createExoPlayer(nextMode) }
        .onFailure { error ->
          Log.e(
            TAG,
            "replay_gain_path_create_failed mode=${nextMode.name}",
            error,
          )
        }
        .getOrElse { return }
    // Captured before the old player is paused and detached, because those steps change its state.
    val playRequested = audioFocus.playRequested
    val queue = preparedQueue
    val previousMediaSource = queueMediaSource
    val ordinal = previousPlayer.currentMediaItemIndex.coerceAtLeast(0)
    val position = previousPlayer.currentPosition.coerceAtLeast(0L)
    val repeatMode = previousPlayer.repeatMode
    val shuffleEnabled = previousPlayer.shuffleModeEnabled
    suspendAttemptObservation()
    // Stops listener callbacks from both players from recording stops, checkpoints or attempts
    // during the swap.
    installingQueue = true
    previousPlayer.pause()
    previousPlayer.removeListener(playerEvents)
    audioFocus.close()
    // Per-stream offsets apply to the old player's streams, so they are cleared before the new
    // target is set.
    replayGainStreamGains.clearOffsets()
    replayGainStreamGains.setTarget(nextTarget)
    try {
      replayGainMode = nextMode
      replayGainTarget = nextTarget
      exoPlayer = replacement
      audioFocus = createAudioFocus(replacement)
      replacement.addListener(playerEvents)
      transportPlayer = createTransportPlayer(replacement)
      // Builds a new queue source from the prepared queue. The index is clamped to the last item
      // and the position to at least zero.
      if (queue != null && queue.items.isNotEmpty()) {
        val source = QueueMediaSource(queue, playbackMediaSourceFactory)
        replacement.setMediaSources(
          listOf(source),
          ordinal.coerceAtMost(queue.items.lastIndex),
          position,
        )
        queueMediaSource = source
        replacement.repeatMode = repeatMode
        replacement.shuffleModeEnabled = shuffleEnabled
        applyAudiobookParameters()
        replacement.prepare()
      }
      mediaSession.player = transportPlayer
      audioFocus.setPlayWhenReady(playRequested)
      // The old player is released only after the session points at the replacement.
      previousPlayer.release()
      Log.i(
        TAG,
        "replay_gain_path_changed from=${previousMode.name} to=${nextMode.name} " +
          "target=${nextTarget.displayValue} item=$ordinal position_ms=$position " +
          "play_requested=$playRequested",
      )
    } catch (error: Throwable) {
      runCatching { audioFocus.close() }
      runCatching { replacement.removeListener(playerEvents) }
      runCatching { replacement.release() }
      try {
        replayGainMode = previousMode
        replayGainTarget = previousTarget
        replayGainStreamGains.setTarget(previousTarget)
        queueMediaSource = previousMediaSource
        exoPlayer = previousPlayer
        audioFocus = createAudioFocus(previousPlayer)
        previousPlayer.addListener(playerEvents)
        transportPlayer = createTransportPlayer(previousPlayer)
        mediaSession.player = transportPlayer
        audioFocus.setPlayWhenReady(playRequested)
        Log.e(
          TAG,
          "replay_gain_path_change_failed mode=${nextMode.name} target=${nextTarget.displayValue}",
          error,
        )
      } catch (restore: Throwable) {
        // If restoring fails as well, the guard is still cleared and observation resumed before
        // the error is thrown.
        installingQueue = false
        observePlayback()
        throw restore
      }
    }
    installingQueue = false
    observePlayback()
  }

  /**
   * Cancels preparation and leaves reloadPending false, so nothing reloads until a reload is
   * requested. The stop and completion are queued behind the checkpoint drain on stateExecutor,
   * then run on the main thread.
   */
  internal fun quiesceForStorageChange(complete: () -> Unit) {
    queuePreparationToken += 1L
    queuePreparation?.cancel(true)
    queuePreparation = null
    reloadPending = false
    exoPlayer.pause()
    persistCheckpoint(immediate = true)
    stateExecutor.execute {
      main.post {
        exoPlayer.stop()
        complete()
      }
    }
  }

  /**
   * Completes stopped only after every open source read has closed and, if needed, the store has
   * deactivated the active queue. Deactivation happens only when play was requested and a plan
   * existed, and both are read before playback is stopped.
   */
  internal fun stopForSafGrantRemoval(stopped: CompletableFuture<Unit>) {
    val shouldDeactivate = audioFocus.playRequested && executionPlan.get() != null
    val store = PlayerProcessStore.current()
    rememberStop()
    audioFocus.setPlayWhenReady(false)
    persistCheckpoint(immediate = true)
    requestReload()
    clearPreparedQueue()
    exoPlayer.stop()
    // The count is checked under the same lock that beginSourceRead uses, so no read can open
    // unseen between the check and taking the future.
    val sourceReady =
      synchronized(sourceReadGate) {
        if (openSourceReads == 0) {
          CompletableFuture.completedFuture(Unit)
        } else {
          // Reuses an existing idle future so several waiters share the completion signal of the
          // last read.
          sourceIdle ?: CompletableFuture<Unit>().also { sourceIdle = it }
        }
      }
    val deactivation = CompletableFuture<Unit>()
    stateExecutor.execute {
      runCatching {
          if (shouldDeactivate) {
            checkNotNull(store).deactivateActiveQueue()
          } else {
            CompletableFuture.completedFuture(Unit)
          }
        }
        .onSuccess { future -> future.whenComplete { _, error -> if (error == null) deactivation.complete(Unit) else deactivation.completeExceptionally(error) } }
        .onFailure(deactivation::completeExceptionally)
    }
    CompletableFuture.allOf(sourceReady, deactivation)
      .whenComplete { _, error ->
        if (error == null) {
          if (shouldDeactivate) Log.i(TAG, "saf_grant_playback_deactivated")
          stopped.complete(Unit)
        } else {
          stopped.completeExceptionally(error)
        }
      }
  }

  /**
   * Refuses new reads while grant removal is pending and counts the rest. The returned closeable
   * decrements the count and completes sourceIdle when the last read closes.
   */
  internal fun beginSourceRead(): AutoCloseable {
    synchronized(sourceReadGate) {
      if (PlayerPlaybackBridge.safGrantRemovalPending) {
        throw IOException("Media-folder access is changing")
      }
      openSourceReads += 1
    }
    return AutoCloseable {
      val completion =
        synchronized(sourceReadGate) {
          openSourceReads -= 1
          if (openSourceReads == 0) sourceIdle.also { sourceIdle = null } else null
        }
      completion?.complete(Unit)
    }
  }

  /**
   * Resets every per-queue field. Bumping artworkGeneration makes outstanding artwork keys stale
   * before the player's items are cleared.
   */
  private fun clearPreparedQueue() {
    suspendAttemptObservation()
    checkpointCadence.cancel()
    executionPlan.set(null)
    queueMediaSource = null
    preparedQueue = null
    stoppedPlayback = null
    completedQueueRevisionId = null
    resolvedBindings.clear()
    artworkGeneration += 1L
    artworkLoader.invalidate(artworkGeneration, null)
    replayGainStreamGains.setQueue(emptyList())
    exoPlayer.clearMediaItems()
  }

  /**
   * Prepares the stored queue only when no grant removal is pending, a reload is pending,
   * audiobook parameters are ready, a catalog or library exists and a store is open.
   */
  private fun reloadIfReady() {
    check(Looper.myLooper() == Looper.getMainLooper())
    if (PlayerPlaybackBridge.safGrantRemovalPending || !reloadPending || !audiobookParametersReady) return
    val catalog: PlayerPlaybackCatalog = playbackCatalog ?: library ?: return
    val store = PlayerProcessStore.current() ?: return
    reloadPending = false
    // The token is taken before submitting, so a later request or cancel makes this result stale.
    val token = ++queuePreparationToken
    queuePreparation?.cancel(true)
    queuePreparation =
      queueExecutor.submit(
        Runnable {
          val loaded =
            runCatching {
              // The supplier lets preparation pick up a newer catalog while it runs, falling back
              // to the one it started with.
              store.loadActiveQueue()?.let { queue ->
                prepareQueue(queue, catalog) { playbackCatalog ?: catalog }
              }
            }
          main.post {
            if (serviceDestroyed.get()) return@post
            if (token != queuePreparationToken) return@post
            queuePreparation = null
            // If parameters, the store or the catalog changed while preparing, the result is
            // thrown away and preparation runs again.
            if (!audiobookParametersReady || PlayerProcessStore.current() !== store ||
              (playbackCatalog ?: library) !== catalog
            ) {
              reloadPending = true
              reloadIfReady()
              return@post
            }
            loaded.onSuccess { prepared ->
              if (prepared == null) clearPreparedQueue() else installQueue(prepared)
            }.onFailure { error ->
              Log.w(TAG, "queue_preparation_failed", error)
            }
          }
        },
      )
  }

  /**
   * Replaces the player's content with a prepared queue. The whole swap runs under installingQueue
   * so listener callbacks fired by setMediaSources record nothing; the attempt is restored after
   * the guard drops.
   */
  private fun installQueue(prepared: PreparedQueue) {
    val (plan, occurrences, _, startIndex) = prepared
    val queue = plan.queue
    installingQueue = true
    try {
      failurePass.reset()
      completedQueueRevisionId = if (queue.completed) queue.revisionId else null
      // A queue saved as paused gets a frozen stop at its checkpoint position, so the first play
      // resumes there; a completed queue is marked to restart from the top.
      stoppedPlayback =
        if (queue.checkpoint.playWhenReady) {
          null
        } else {
          occurrences.getOrNull(startIndex)?.let { occurrence ->
            StoppedPlayback(
              identity =
                PlaybackIdentity(
                  queueRevisionId = queue.revisionId,
                  occurrenceId = occurrence.occurrenceId,
                  mediaId = occurrence.mediaId,
                ),
              positionMs = queue.checkpoint.positionMs,
              atQueueEnd = queue.completed,
            )
          }
        }
      checkpointCadence.cancel()
      suspendAttemptObservation()
      executionPlan.set(plan)
      artworkLoader.invalidate(artworkGeneration, queue.revisionId)
      artworkLoader.select(queue.revisionId, queue.checkpoint.occurrenceId)
      resolvedBindings.clear()
      replayGainStreamGains.setQueue(
        BoundedReadList(occurrences.size) { index -> occurrences[index].mediaId },
      )
      // Play is turned off before the media is replaced so the new sources are not played before
      // the saved play state is applied.
      audioFocus.setPlayWhenReady(false)
      preparedQueue = prepared
      val source = QueueMediaSource(prepared, playbackMediaSourceFactory)
      exoPlayer.setMediaSources(listOf(source), startIndex, queue.checkpoint.positionMs)
      queueMediaSource = source
      exoPlayer.repeatMode = if (queue.checkpoint.repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
      exoPlayer.shuffleModeEnabled = queue.checkpoint.shuffle
      applyAudiobookParameters()
      exoPlayer.prepare()
      // Restores the saved play request once the media is prepared.
      audioFocus.setPlayWhenReady(queue.checkpoint.playWhenReady)
    } finally {
      installingQueue = false
    }
    // Counts the install as a fresh checkpoint submission for the cadence.
    checkpointCadence.submitted(SystemClock.elapsedRealtime())
    restoreAttempt(queue)
    Log.i(
      TAG,
      "queue_projected revision=${queue.revisionId} occurrences=${occurrences.size} " +
        "start_occurrence=${queue.checkpoint.occurrenceId}",
    )
  }

  /** Maps a riff-occurrence URI of the active queue to the URI of its resolved source binding. */
  internal fun resolveDataSpec(
    dataSpec: DataSpec,
    rejected: Set<Long>,
  ): BindingDataSpec {
    if (dataSpec.uri.scheme != "riff-occurrence") return BindingDataSpec(dataSpec)
    val queueRevisionId =
      dataSpec.uri.authority?.toLongOrNull()
        ?: throw IOException("Invalid Riff queue URI")
    val occurrenceId =
      dataSpec.uri.lastPathSegment?.toLongOrNull()
        ?: throw IOException("Invalid Riff occurrence URI")
    val plan = executionPlan.get()
    if (plan?.queue?.revisionId != queueRevisionId) throw IOException("Obsolete queue")
    // Uses the cached binding unless it belongs to another revision or was rejected by an earlier
    // failed open; otherwise resolves again.
    val resolved =
      resolvedBindings[occurrenceId]
        ?.takeIf {
          it.queueRevisionId == queueRevisionId &&
            it.source.bindingId !in rejected
        }
        ?: resolveBindingWithTimeout(occurrenceId, rejected)
    // Resolution can take several seconds, so the active revision is checked again before the URI
    // is used.
    if (resolved.queueRevisionId != queueRevisionId || executionPlan.get()?.queue?.revisionId != queueRevisionId) {
      throw IOException("Obsolete binding")
    }
    // The callback runs only after the source opens. Only then is the binding cached, artwork
    // requested and the main thread told, so a binding that fails to open is never cached.
    return BindingDataSpec(dataSpec.withUri(resolved.uri), resolved.source.bindingId) {
      if (executionPlan.get()?.queue?.revisionId != queueRevisionId) {
        throw IOException("Obsolete queue after source open")
      }
      resolvedBindings[occurrenceId] = resolved
      artworkLoader.request(artworkKey(resolved), resolved.source)
      main.post { bindingResolved(resolved) }
      Log.i(
        TAG,
        "source_ready occurrence=$occurrenceId binding=${resolved.source.bindingId} " +
          "fallback=${rejected.size}",
      )
    }
  }

  /**
   * Points the artwork loader at the item. If its binding is already resolved for this revision,
   * the item metadata is refreshed and artwork requested at once.
   */
  private fun selectArtwork(
    queueRevisionId: Long?,
    occurrenceId: Long?,
  ) {
    artworkLoader.select(queueRevisionId, occurrenceId)
    if (queueRevisionId == null || occurrenceId == null) return
    resolvedBindings[occurrenceId]
      ?.takeIf { it.queueRevisionId == queueRevisionId }
      ?.let { binding ->
        bindingResolved(binding)
        artworkLoader.request(artworkKey(binding), binding.source)
      }
  }

  /**
   * Includes the current generation, so keys made before an invalidation no longer match.
   */
  private fun artworkKey(binding: ResolvedBinding): ArtworkKey =
    ArtworkKey(
      binding.queueRevisionId,
      binding.occurrenceId,
      binding.source.bindingId,
      artworkGeneration,
    )

  /** Resolves a binding on the source executor, giving up after [SOURCE_TIMEOUT_SECONDS]. */
  private fun resolveBindingWithTimeout(
    occurrenceId: Long,
    rejected: Set<Long>,
  ): ResolvedBinding {
    // The signal lets a resolver that is already running stop work once the wait is abandoned.
    val cancellation = CancellationSignal()
    val resolution =
      sourceExecutor.submit<ResolvedBinding> {
        resolveBinding(occurrenceId, rejected, cancellation)
      }
    try {
      // A timeout after SOURCE_TIMEOUT_SECONDS, an interruption or a resolver error all cancel the
      // work and surface as IOException, which the data source layer handles as a read failure.
      return resolution.get(SOURCE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (error: Exception) {
      cancellation.cancel()
      resolution.cancel(true)
      throw IOException("Playback source preparation failed", error)
    }
  }

  /**
   * Tries the occurrence's sources in stored order, skipping rejected bindings. The first one
   * whose URI resolves wins, and a resolver exception counts as unresolvable so the next source is
   * tried.
   */
  private fun resolveBinding(
    occurrenceId: Long,
    rejected: Set<Long>,
    cancellationSignal: CancellationSignal,
  ): ResolvedBinding {
    val plan = executionPlan.get() ?: throw IOException("Playback queue is unavailable")
    val occurrence =
      plan.occurrences[occurrenceId]
        ?: throw IOException("Playback occurrence is unavailable")
    val source =
      occurrence.sources
        .asSequence()
        .filterNot { it.bindingId in rejected }
        .firstNotNullOfOrNull { binding ->
          cancellationSignal.throwIfCanceled()
          runCatching { mediaUriResolver.resolve(binding, cancellationSignal) }.getOrNull()?.let { uri ->
            ResolvedBinding(
              queueRevisionId = occurrence.queueRevisionId,
              occurrenceId = occurrenceId,
              mediaId = occurrence.occurrence.mediaId,
              source = binding,
              uri = uri,
            )
          }
        }
    // The id in the message is printed as unsigned hexadecimal.
    return source ?: throw IOException(
      "No eligible binding for occurrence ${occurrenceId.toULong().toString(16)}",
    )
  }

  /**
   * Can be called from the loader's thread, so the work is posted to the main thread. The metadata
   * is refreshed only if the ready key still matches the occurrence's current binding and
   * generation.
   */
  internal fun sessionArtworkReady(key: ArtworkKey) {
    main.post {
      val binding = resolvedBindings[key.occurrenceId] ?: return@post
      if (artworkKey(binding) == key) bindingResolved(binding)
    }
  }

  /**
   * Updates the current item's metadata with its binding id and session artwork. Bindings for
   * other items, older revisions or replaced cache entries are ignored.
   */
  private fun bindingResolved(resolved: ResolvedBinding) {
    if (serviceDestroyed.get()) return
    val plan = executionPlan.get() ?: return
    if (plan.queue.revisionId != resolved.queueRevisionId ||
      resolvedBindings[resolved.occurrenceId] !== resolved
    ) {
      return
    }
    val occurrence = plan.occurrences[resolved.occurrenceId] ?: return
    val ordinal = occurrence.occurrence.ordinal
    if (ordinal < 0 || ordinal >= exoPlayer.mediaItemCount) return
    val persistedItem = exoPlayer.getMediaItemAt(ordinal)
    val identity = currentIdentity()
    if (identity == null || identity.occurrenceId != resolved.occurrenceId) return
    // A binding id that is already recorded and matches means the binding itself has not changed.
    val currentExtras =
      persistedItem.mediaMetadata.extras
        ?.takeIf { it.containsKey("link.roadio.riff.extra.BINDING_ID") }
    val replayBinding =
      currentExtras != null &&
        currentExtras.getLong("link.roadio.riff.extra.BINDING_ID") == resolved.source.bindingId
    val session = artworkLoader.sessionArtworkFor(artworkKey(resolved))
    // Refresh the item when either its binding marker or its artwork blob is out of date.
    if (replayBinding && Arrays.equals(persistedItem.mediaMetadata.artworkData, session)) return
    val item = preparedQueue?.items?.getOrNull(ordinal) ?: return
    val replacement =
      item.buildUpon()
        .setMediaMetadata(
          item.mediaMetadata.buildUpon()
            .setExtras(metadataExtras(occurrence, resolved.source.bindingId))
            .build(),
        )
        .build()
    // Sends the new metadata and artwork into the queue source for that ordinal, so the session
    // shows them.
    queueMediaSource?.updateBinding(ordinal, replacement, session)
    // The checkpoint records the binding id, so one is written only when the binding changed, not
    // for an artwork-only refresh.
    if (!replayBinding) {
      persistCheckpoint()
      Log.i(
        TAG,
        "binding_ready occurrence=${resolved.occurrenceId.toULong().toString(16)} " +
          "binding=${resolved.source.bindingId.toULong().toString(16)}",
      )
    }
  }

  /**
   * Order of precedence: the next chapter marker in the item, then the next queue item, then end
   * of queue. At the end, playback pauses at the item's duration and the context is marked
   * complete.
   */
  internal fun dispatchNext() {
    if (!exoPlayer.playWhenReady) rememberStop()
    Log.i(TAG, "transport_next occurrence=${currentIdentity()?.occurrenceId?.toULong()?.toString(16)}")
    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
    val tocTarget =
      TocTransportPolicy.nextTarget(currentTocMarkers(), position)
    if (tocTarget != null) {
      seekAndUpdateStop { exoPlayer.seekTo(tocTarget) }
      return
    }
    if (exoPlayer.hasNextMediaItem()) {
      exoPlayer.seekToNextMediaItem()
      return
    }
    exoPlayer.pause()
    val rawDuration = exoPlayer.duration
    // An unknown or negative duration skips the seek, and completion still runs.
    val duration =
      rawDuration
        .takeUnless { it < 0L || it == C.TIME_UNSET }
    duration?.let { exoPlayer.seekTo(it) }
    completeContext()
  }

  /**
   * Checks a chapter target first. Without markers, a position past the threshold rewinds the
   * item; otherwise playback moves to the previous item. For example, at 12 000 ms with a 5 000 ms
   * threshold it seeks to 0, and at 3 000 ms it goes back one item.
   */
  internal fun dispatchPrevious() {
    if (!exoPlayer.playWhenReady) rememberStop()
    val current = exoPlayer.currentPosition.coerceAtLeast(0L)
    val tocMarkers = currentTocMarkers()
    val thresholdMs = currentRewindPreviousThresholdMs()
    val tocTarget = TocTransportPolicy.previousTarget(tocMarkers, current, thresholdMs)
    if (tocTarget != null) {
      seekAndUpdateStop { exoPlayer.seekTo(tocTarget) }
      return
    }
    if (tocMarkers.isEmpty() && current > thresholdMs) {
      seekAndUpdateStop { exoPlayer.seekTo(0L) }
      return
    }
    val before = currentIdentity()?.occurrenceId
    exoPlayer.seekToPreviousMediaItem()
    // With no previous item the occurrence does not change, so the current item restarts from 0
    // instead.
    if (currentIdentity()?.occurrenceId == before) {
      seekAndUpdateStop { exoPlayer.seekTo(0L) }
      return
    }
    // Landed on a different item: enter it at its chapter entry point.
    exoPlayer.seekTo(TocTransportPolicy.previousItemEntryTarget(currentTocMarkers()))
    persistCheckpoint()
  }

  /**
   * Trusts the library's book set only when it matches the loaded audiobook overrides and the
   * current catalog generation. Otherwise it falls back to the occurrence's own flag, and an
   * unknown flag means not a book.
   */
  private fun currentContentIsBook(): Boolean {
    val identity =
      currentIdentity() ?: return false
    val currentLibrary =
      library
        ?.takeIf {
          it.projection.audiobookOverrides == audiobookProjection?.audiobookOverrides &&
            (playbackCatalog == null || it.generation == playbackCatalog?.generation)
        }
    currentLibrary?.let { return identity.mediaId in it.effectiveBookMediaIds }
    val occurrence = (executionPlan.get() ?: return false).occurrences[identity.occurrenceId] ?: return false
    return occurrence.audiobook ?: return false
  }

  private fun currentRewindPreviousThresholdMs(): Long =
    if (currentContentIsBook()) {
      audiobookRewindPreviousThresholdMs
    } else {
      musicRewindPreviousThresholdMs
    }

  /**
   * Uses the resolved binding, or else the occurrence's first source, to pick chapter starts:
   * those stored on the occurrence first, then the library's. Starts at or past a known duration
   * are dropped, and fewer than two markers give an empty list. For example, [0, 60 000, 200 000]
   * with duration 180 000 gives [0, 60 000].
   */
  private fun currentTocMarkers(): List<Long> {
    val identity = currentIdentity() ?: return emptyList()
    val occurrence = executionPlan.get()?.occurrences?.get(identity.occurrenceId) ?: return emptyList()
    val bindingId =
      resolvedBindings[identity.occurrenceId]?.source?.bindingId
        ?: occurrence.sources.firstOrNull()?.bindingId
        ?: return emptyList()
    val markers =
      occurrence.chapters[bindingId]?.map(TocChapter::startMs)
        ?: library?.tocMarkersByBindingId?.get(bindingId)
        ?: emptyList()
    val duration =
      exoPlayer.duration
        .takeUnless { it < 0L || it == C.TIME_UNSET }
    return markers
      .filterNot { duration != null && it >= duration }
      .takeIf { it.size > 1 }
      ?: emptyList()
  }

  /**
   * With a prepared queue the identity comes from the occurrence at the player's index; an index
   * outside it gives null. Without one, it is read from the item's metadata extras.
   */
  internal fun currentIdentity(): PlaybackIdentity? {
    preparedQueue?.let { queue ->
      val occurrence = queue.occurrences.getOrNull(exoPlayer.currentMediaItemIndex) ?: return null
      return PlaybackIdentity(
        queueRevisionId = queue.plan.queue.revisionId,
        occurrenceId = occurrence.occurrenceId,
        mediaId = occurrence.mediaId,
      )
    }
    return exoPlayer.currentMediaItem?.identity()
  }

  /**
   * Queues a checkpoint of the current or frozen position. A completed queue writes nothing until
   * it plays again and has not ended, and that first write asks the store to reactivate it.
   * Repeated calls coalesce in pendingCheckpoint.
   */
  internal fun persistCheckpoint(immediate: Boolean = false) {
    if (!::exoPlayer.isInitialized || installingQueue) return
    val plan = executionPlan.get() ?: return
    val wasCompleted = completedQueueRevisionId == plan.queue.revisionId
    val reactivateCompleted = wasCompleted && exoPlayer.playWhenReady && exoPlayer.playbackState != Player.STATE_ENDED
    if (wasCompleted && !reactivateCompleted) return
    if (reactivateCompleted) completedQueueRevisionId = null
    // While play is not requested the frozen stop is saved, so a paused queue keeps its paused
    // position.
    val frozen = if (audioFocus.playRequested) null else stoppedPlayback
    val identity = frozen?.identity ?: currentIdentity() ?: return
    if (identity.queueRevisionId != plan.queue.revisionId) return
    val position = frozen?.positionMs ?: exoPlayer.currentPosition.coerceAtLeast(0L)
    val checkpoint = checkpointAt(identity, position)
    val write =
      CheckpointWrite(
        queueRevisionId = plan.queue.revisionId,
        checkpoint = checkpoint,
        profileId = plan.queue.sourceProfileId,
        audiobook = attemptBook,
        reactivateCompleted = reactivateCompleted,
      )
    pendingCheckpoint.set(write)
    checkpointCadence.submitted(SystemClock.elapsedRealtime())
    scheduleCheckpointDrain()
  }

  /**
   * Records the occurrence, position, play request, whether repeat-all is on, shuffle and the
   * resolved binding id, if any.
   */
  private fun checkpointAt(
    identity: PlaybackIdentity,
    positionMs: Long,
  ): PlaybackCheckpoint =
    PlaybackCheckpoint(
      identity.occurrenceId,
      positionMs,
      audioFocus.playRequested,
      exoPlayer.repeatMode == Player.REPEAT_MODE_ALL,
      exoPlayer.shuffleModeEnabled,
      resolvedBindings[identity.occurrenceId]?.source?.bindingId,
    )

  /**
   * Marks the active revision finished once. The stop is set at the known duration, or else at the
   * current position, and flagged as the queue end.
   */
  private fun completeContext() {
    if (installingQueue) return
    val queue = (executionPlan.get() ?: return).queue
    if (completedQueueRevisionId == queue.revisionId) return
    val identity = currentIdentity() ?: return
    if (identity.queueRevisionId != queue.revisionId) return
    val rawDuration = exoPlayer.duration
    val position = rawDuration.takeIf { it >= 0L } ?: exoPlayer.currentPosition.coerceAtLeast(0L)
    val checkpoint = checkpointAt(identity, position)
    val stop = StoppedPlayback(identity, position, atQueueEnd = true)
    stoppedPlayback = stop
    completedQueueRevisionId = queue.revisionId
    checkpointCadence.cancel()
    // A checkpoint still waiting is dropped so it does not land after the completion save.
    pendingCheckpoint.set(null)
    saveCompletion(stop, queue.sourceProfileId, checkpoint)
  }

  /**
   * Retries a failed save every second while this stop and completion are still current and the
   * service is alive.
   */
  private fun saveCompletion(
    stop: StoppedPlayback,
    profileId: Int,
    checkpoint: PlaybackCheckpoint,
  ) {
    val queueRevisionId = stop.identity.queueRevisionId
    stateExecutor.execute {
      runCatching {
          checkNotNull(PlayerProcessStore.current())
            .completePlaybackContext(queueRevisionId, profileId, checkpoint)
        }
        .onFailure { error ->
          main.postDelayed(
            {
              if (serviceDestroyed.get() || stoppedPlayback !== stop || completedQueueRevisionId != queueRevisionId) return@postDelayed
              saveCompletion(stop, profileId, checkpoint)
            },
            1000L,
          )
          Log.w(TAG, "completion_save_failed", error)
        }
    }
  }

  /**
   * Only one drain is queued at a time. The flag is cleared before pendingCheckpoint is checked
   * again, so a write set at that moment is either picked up by the loop or starts its own drain.
   */
  private fun scheduleCheckpointDrain() {
    if (!checkpointDrainScheduled.compareAndSet(false, true)) return
    stateExecutor.execute {
      do {
        val write = pendingCheckpoint.getAndSet(null)
        if (write != null) {
          runCatching {
              checkNotNull(PlayerProcessStore.current())
                .saveCheckpoint(
                  write.queueRevisionId,
                  write.checkpoint,
                  write.profileId,
                  write.audiobook,
                  write.reactivateCompleted,
                )
            }
            .onSuccess { checkpointFailure = false }
            .onFailure { error ->
              checkpointFailure = true
              // Tells the cadence about a failed save, on the main thread, where the cadence is
              // used.
              main.post { if (!serviceDestroyed.get()) checkpointCadence.manipulated() }
              Log.w(TAG, "checkpoint_failed", error)
            }
        }
        checkpointDrainScheduled.set(false)
      } while (pendingCheckpoint.get() != null && checkpointDrainScheduled.compareAndSet(false, true))
    }
  }

  /**
   * Writes a checkpoint when normal playback crosses into a new chapter marker in the same
   * occurrence. The first look at an occurrence only records its index; for example, moving from
   * marker 1 to 2 at 60 000 ms writes one checkpoint.
   */
  private fun checkpointAtNaturalMarker() {
    val identity = currentIdentity()
    if (identity == null) {
      markerCheckpoint = null
      return
    }
    val markers = currentTocMarkers()
    val current =
      MarkerCheckpoint(
        occurrenceId = identity.occurrenceId,
        markerIndex =
          markers
            .withIndex()
            .lastOrNull { (_, start) -> start <= exoPlayer.currentPosition }
            ?.index
            ?: -1,
      )
    if (markerCheckpoint?.occurrenceId == current.occurrenceId &&
      markerCheckpoint?.markerIndex != current.markerIndex
    ) {
      persistCheckpoint(immediate = true)
    }
    markerCheckpoint = current
  }

  /**
   * Every MARKER_POLL_INTERVAL_MS it updates attempt observation, marker checkpoints and the
   * cadence-driven checkpoint. It reposts itself until onDestroy removes it.
   */
  private val checkpointTicker =
    object : Runnable {
      override fun run() {
        if (::exoPlayer.isInitialized) {
          observePlayback()
          checkpointAtNaturalMarker()
          if (checkpointCadence.due(
              SystemClock.elapsedRealtime(),
              exoPlayer.isPlaying,
              attemptBook,
            )
          ) {
            persistCheckpoint(immediate = true)
          }
        }
        main.postDelayed(this, MARKER_POLL_INTERVAL_MS)
      }
    }

  /**
   * Keeps the running attempt if both its identity and its stored attempt id still match.
   * Otherwise it adopts the queue's stored attempt and history flag. A new attempt starts only
   * when none is stored and the queue is not complete.
   */
  private fun restoreAttempt(queue: PlaybackQueueSnapshot) {
    if (currentIdentity() == attemptIdentity && queue.attemptId != null && attemptId == queue.attemptId) {
      observePlayback()
      return
    }
    attemptIdentity = currentIdentity()
    attemptBook = queue.audiobook || currentContentIsBook()
    attemptId = queue.attemptId
    qualificationSent = queue.historyRecorded
    qualification = StartQualification(musicRewindPreviousThresholdMs)
    if (attemptId != null || queue.completed) {
      observePlayback()
      return
    }
    beginAttempt()
  }

  /**
   * Starts a play attempt for the current item and resets qualification. The store's id is applied
   * only if no newer attempt or identity change happened meanwhile.
   */
  private fun beginAttempt() {
    if (installingQueue) return
    val identity = currentIdentity() ?: return
    val ordinal = ++attemptOrdinal
    attemptIdentity = identity
    val plan = executionPlan.get()
    attemptBook = plan?.queue?.audiobook == true || currentContentIsBook()
    attemptId = null
    qualificationSent = false
    qualification =
      StartQualification(musicRewindPreviousThresholdMs).also {
        it.observe(playbackClock(), exoPlayer.isPlaying)
      }
    stateExecutor.execute {
      val attempt =
        runCatching {
            PlayerProcessStore.current()
              ?.beginAttempt(identity.queueRevisionId, identity.occurrenceId, ordinal)
          }
      main.post {
        if (ordinal != attemptOrdinal || identity != attemptIdentity) return@post
        attempt
          .onSuccess {
            attemptId = it
            observePlayback()
          }.onFailure { error ->
            Log.w(TAG, "play_attempt_pending", error)
          }
      }
    }
  }

  /**
   * Feeds the play state to the current attempt's qualification. When music qualifies and the
   * attempt has a stored id, the start is recorded once. A failed write re-arms sending only if
   * the attempt is unchanged. An item change while play is requested starts a new attempt.
   */
  private fun observePlayback() {
    if (!::exoPlayer.isInitialized || installingQueue) return
    val identity = currentIdentity() ?: return
    if (identity != attemptIdentity) {
      if (audioFocus.playRequested && completedQueueRevisionId != identity.queueRevisionId) beginAttempt()
      return
    }
    val state = qualification ?: return
    state.observe(playbackClock(), exoPlayer.isPlaying)
    val attempt = attemptId ?: return
    if (!state.qualified || qualificationSent || attemptBook) return
    qualificationSent = true
    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
    val completedAttempt = attemptOrdinal
    stateExecutor.execute {
      runCatching {
          PlayerProcessStore.current()
            ?.qualifyPlaybackStart(
              identity.queueRevisionId,
              identity.occurrenceId,
              attempt,
              identity.mediaId,
              position,
            )
        }
        .onFailure { error ->
          Log.w(TAG, "play_start_history_pending", error)
          main.post { if (completedAttempt == attemptOrdinal) qualificationSent = false }
        }
    }
  }

  /**
   * Reports a not-playing observation at the current clock time before state changes.
   */
  internal fun suspendAttemptObservation() {
    qualification?.observe(playbackClock(), false)
  }

  /**
   * Returns null for items without a queue revision extra. If the revision is present but the
   * media id is missing, requireNotNull throws. A missing occurrence id reads as 0, the Bundle
   * default.
   */
  private fun MediaItem.identity(): PlaybackIdentity? {
    val extras = mediaMetadata.extras ?: return null
    if (!extras.containsKey("link.roadio.riff.extra.QUEUE_REVISION_ID")) return null
    val queueRevisionId = extras.getLong("link.roadio.riff.extra.QUEUE_REVISION_ID")
    val occurrenceId = extras.getLong("link.roadio.riff.extra.OCCURRENCE_ID")
    val mediaId = requireNotNull(extras.mediaIdOrNull())
    return PlaybackIdentity(queueRevisionId, occurrenceId, mediaId)
  }

  private val sessionCallback = SessionCallback()
  private val playerEvents = PlayerEvents()

  /**
   * Forwards player events into stop tracking, checkpoints and attempt observation.
   */
  private inner class PlayerEvents : Player.Listener {
    override fun onPlayWhenReadyChanged(
      playWhenReady: Boolean,
      reason: Int,
    ) {
      // Playing clears the frozen stop. A drop in play state not asked for by the service freezes
      // the position.
      if (playWhenReady) {
        stoppedPlayback = null
      } else if (!audioFocus.playRequested) {
        rememberStop()
      }
      persistCheckpoint()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
      persistCheckpoint()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      // Actually playing ends the current failure pass, so later errors may skip items again.
      if (isPlaying) {
        failurePass.reset()
      }
      val identity = currentIdentity()
      Log.i(TAG, "audio_playing value=$isPlaying occurrence=${identity?.occurrenceId?.toULong()?.toString(16)}")
      observePlayback()
      persistCheckpoint()
    }

    // Resets per-item tracking on every transition and writes an immediate checkpoint. A new
    // attempt starts only outside an install, with play requested and the queue not complete.
    override fun onMediaItemTransition(
      mediaItem: MediaItem?,
      reason: Int,
    ) {
      applyAudiobookParameters()
      lastItem = currentIdentity()
      selectArtwork(lastItem?.queueRevisionId, lastItem?.occurrenceId)
      lastKnownPositionMs = 0L
      lastKnownDurationMs = null
      markerCheckpoint = null
      if (!installingQueue && audioFocus.playRequested && completedQueueRevisionId != lastItem?.queueRevisionId) {
        beginAttempt()
      }
      persistCheckpoint(immediate = true)
    }

    override fun onPositionDiscontinuity(
      oldPosition: Player.PositionInfo,
      newPosition: Player.PositionInfo,
      reason: Int,
    ) {
      // Both items must carry complete identity extras.
      oldPosition.mediaItem?.identity()
      newPosition.mediaItem?.identity()
      // Changing item writes the new item at once; marker comparison only applies within one item.
      if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
        persistCheckpoint(immediate = true)
        return
      }
      val markers = currentTocMarkers()
      // Compares the marker index before and after the jump; a seek across a chapter boundary
      // counts as a marker change.
      val oldMarker =
        markers
          .withIndex()
          .lastOrNull { (_, start) -> start <= oldPosition.positionMs }
          ?.index ?: -1
      val newMarker =
        markers
          .withIndex()
          .lastOrNull { (_, start) -> start <= newPosition.positionMs }
          ?.index ?: -1
      val changedMarker = oldMarker != newMarker
      val identity = currentIdentity()
      // The marker record takes the post-jump index, so the ticker does not treat the seek as a
      // natural marker crossing.
      markerCheckpoint =
        identity?.let { current ->
          MarkerCheckpoint(
            occurrenceId = current.occurrenceId,
            markerIndex =
              markers
                .withIndex()
                .lastOrNull { (_, start) -> start <= newPosition.positionMs }
                ?.index ?: -1,
          )
        }
      persistCheckpoint(immediate = changedMarker)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
      if (playbackState == Player.STATE_READY) {
        StartupTrace.mark("media3_ready")
      }
      val identity = currentIdentity()
      Log.i(TAG, "playback_state value=$playbackState occurrence=${identity?.occurrenceId?.toULong()?.toString(16)}")
      lastKnownPositionMs = exoPlayer.currentPosition.coerceAtLeast(0L)
      val rawDuration = exoPlayer.duration
      lastKnownDurationMs = rawDuration.takeUnless { it < 0L || it == C.TIME_UNSET }
      // Reaching the end completes the context and drops the play request, so a later play
      // restarts from the top.
      if (playbackState == Player.STATE_ENDED) {
        completeContext()
        audioFocus.setPlayWhenReady(false)
      }
      persistCheckpoint()
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
      persistCheckpoint()
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
      persistCheckpoint()
    }

    // Skipped during grant removal, because that path stops playback on purpose.
    override fun onPlayerError(error: PlaybackException) {
      if (PlayerPlaybackBridge.safGrantRemovalPending) return
      val identity = currentIdentity()
      // Forgets the failed binding so the next open resolves again.
      identity?.let { resolvedBindings.remove(it.occurrenceId) }
      val next = exoPlayer.nextMediaItemIndex
      // Outside album context the failed item is skipped while the failure pass allows advancing.
      if (executionPlan.get()?.queue?.albumContext != true &&
        failurePass.canAdvance(exoPlayer.currentMediaItemIndex, next)
      ) {
        exoPlayer.seekToNextMediaItem()
        exoPlayer.prepare()
      } else {
        audioFocus.setPlayWhenReady(false)
      }
      Log.w(TAG, "media3_error code=${error.errorCodeName}", error)
    }

    override fun onEvents(
      player: Player,
      events: Player.Events,
    ) {
      lastKnownPositionMs = player.currentPosition.coerceAtLeast(0L)
      // Caches the latest known duration; unknown or negative values clear it.
      player.duration.takeUnless { it < 0L || it == C.TIME_UNSET }.also { lastKnownDurationMs = it }
      observePlayback()
    }
  }

  /**
   * The poll interval is in milliseconds and the source timeout in seconds.
   */
  private companion object {
    const val MARKER_POLL_INTERVAL_MS = 1000L
    const val SOURCE_TIMEOUT_SECONDS = 5L
    const val TAG = "RiffMedia3"
  }
}
