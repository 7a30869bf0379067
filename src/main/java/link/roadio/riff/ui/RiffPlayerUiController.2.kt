/*
 * Builds and owns the player screen's state. Construction runs in declaration order: it prepares
 * application-data storage, loads config and the per-profile player state store, builds settings
 * and the library projection, and then assembles the first PlayerUiState from those values. Two
 * init blocks are placed between the properties. The first registers a storage broadcast receiver
 * whose work is handed to the `workers` executor. The second chooses the startup route from the
 * persisted SAF read grant and either starts the library client or opens the folder selector. The
 * grant editor and playlist actions get host objects whose getters read the controller's live
 * fields, executor and state each time they are called.
 */
package link.roadio.riff.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.library.CuetreeBrowserTree
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.StoredAiSelection
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage

class RiffPlayerUiController(context: Context) : PlayerUiController, AutoCloseable {
    /**
     * Read by the grant editor's host, possibly off the main thread; once true, every grant change
     * fails in ensureGrantChangeAvailable.
     */
    @Volatile private var azClosed = false
    /**
     * The playlist actions host clears this to null through clearAiQueue.
     */
    @Volatile private var pendingAiQueue: List<AiQueueCandidate>? = null
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Three separate single-thread executors: tasks on one queue run one at a time in submission
     * order, and a slow task on one queue does not hold up the other two.
     */
    private val workers = Executors.newSingleThreadExecutor()
    private val profileWorkers = Executors.newSingleThreadExecutor()
    private val azWorkers = Executors.newSingleThreadExecutor()
    private val aiSelectionPersistenceGate = Any()

    /**
     * LinkedHashMap keeps insertion order and holds one StoredAiSelection per context. A second
     * put for the same context replaces the value but keeps its original position.
     */
    private val pendingAiSelections =
        LinkedHashMap<ProfileCommandContext<PlayerStateStore>, StoredAiSelection>()

    /**
     * Copy-on-write lets observers be notified while others subscribe or unsubscribe, and each
     * notification pass sees a fixed snapshot of the list.
     */
    private val observers = CopyOnWriteArrayList<(PlayerUiState) -> Unit>()

    /**
     * check throws IllegalStateException when prepareForStartup returns false, so the controller
     * is never built and no store is opened.
     */
    private val dataStorage = ApplicationDataStorage(context).also { storage ->
        check(storage.prepareForStartup()) {
            "Selected application-data storage is unavailable"
        }
    }

    private val uiConfig = UiConfig.load(context)

    /**
     * These config values are read once here; later config changes have no effect on this
     * instance.
     */
    private val bookmarkMinSpacingSeconds =
        uiConfig.long("player.bookmarkMinSpacingSeconds")
    private val aiSelectionModel = uiConfig.aiSelectionModel()
    private val heatmapValenceCells = uiConfig.int("ai.heatmapValenceCells")
    private val heatmapArousalCells = uiConfig.int("ai.heatmapArousalCells")

    private val safGrantStore = PlayerSafGrantStore(context)
    private val initialSelection: ApplicationDataSelection = dataStorage.selection()

    /**
     * Volatile because reconcileSelectedStorage runs on `workers` while the grant editor host
     * reads the flag from its own callers.
     */
    @Volatile private var selectedStorageAvailable: Boolean = dataStorage.selectedRootAvailable()
    private var playerStateStore: PlayerStateStore? = openPlayerStateStoreOrNull()
    /**
     * Falls back to profile 1 when the store is null or reports no active profile.
     */
    private var activeProfileId = playerStateStore?.activeProfile() ?: 1
    private var activeQueue: PlaybackQueueSnapshot? = playerStateStore?.loadActiveQueue()
    /**
     * A null store, or any exception while loading, yields default settings carrying only the
     * selected data-storage id.
     */
    private val initialSettings: PlayerSettings = runCatching {
        playerStateStore?.loadSettingsForProfile(
            profileId = activeProfileId,
            selectedDataStorageId = initialSelection.location.toPlayer(),
        )
    }.getOrNull() ?: PlayerSettings(selectedDataStorageId = initialSelection.location.toPlayer())
    /**
     * The access policy is passed as a function reference, so the controller is asked for the
     * current policy each time rather than a copy taken at construction.
     */
    private var settingsController: PlayerSettingsController = PlayerSettingsController(
        initialSettings = initialSettings,
        accessPolicy = ::settingsAccessPolicy,
    )
    @Volatile private var libraryProjection: PlayerLibraryProjection = PlayerLibraryProjection(
        contentMode = playerStateStore?.loadContentMode() ?: StoredContentMode.MUSIC,
        audiobookOverrides = playerStateStore?.loadAudiobookOverrides().orEmpty().toMap(),
    )
    private var tracks: List<BrowserItem> = emptyList()
    private var retainedTracks: List<BrowserItem> = emptyList()
    /**
     * Set semantics drop an identical triple of Longs recorded a second time.
     */
    private val recordedBookDurations: MutableSet<Triple<Long, Long, Long>> = mutableSetOf()
    /**
     * The automotive system feature forces AAOS whatever is cached. Otherwise the cached string
     * decides: on a phone with "phone" cached the mode is PHONE, and with nothing or an unknown
     * value cached it is AUTOMOTIVE.
     */
    private val bookmarkMode =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            ApplicationMode.AAOS
        } else {
            when (dataStorage.cachedApplicationMode()) {
                "phone" -> ApplicationMode.PHONE
                "aaos" -> ApplicationMode.AAOS
                else -> ApplicationMode.AUTOMOTIVE
            }
        }
    @Volatile private var bookmarkMotion = MotionRestriction.UNKNOWN
    /**
     * Starts as an empty tree for the loaded content mode, with leading-article handling taken
     * from the committed settings.
     */
    private var libraryRoot: BrowserItem = CuetreeBrowserTree.emptyRoot(
        contentMode = libraryProjection.contentMode,
    ).withBrowseNamePolicy(
        ignoreLeadingArticles = settingsController.snapshot().committed.ignoreLeadingArticles,
    )
    private var mediaAliases: Map<MediaId, MediaId> = emptyMap()
    private var aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint> = emptyMap()
    private var aiPteByMediaId: Map<MediaId, PlayerPteFeature> = emptyMap()
    private var replayGainByMediaId: Map<MediaId, PlayerReplayGainValue> = emptyMap()
    private var topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre> = emptyMap()
    private var audiobookMediaIds: Set<MediaId> = emptySet()
    private var effectiveBookMediaIds: Set<MediaId> = emptySet()
    private var tocChaptersByBindingId: Map<Long, List<TocChapter>> = emptyMap()
    private val navigation = PlayerNavigationState()
    private var libraryClient = newLibraryClient()
    /**
     * onReceive is called on the main thread; reconciliation is queued on `workers` so it does not
     * block the main thread and runs in order with other worker tasks.
     */
    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            workers.execute { reconcileSelectedStorage() }
        }
    }
    private val safGrantEditor = PlayerSafGrantEditor(
        object : PlayerSafGrantEditor.Host {
            override val grantStore: PlayerSafGrantStore get() = safGrantStore
            override val executor: ExecutorService get() = workers
            // Getters resolve at call time, so the editor always sees the controller's current
            // client, enabled flag and storage flag.
            override val libraryClient: PlayerCuetreeClient get() = this@RiffPlayerUiController.libraryClient
            override var libraryClientEnabled: Boolean
                get() = this@RiffPlayerUiController.libraryClientEnabled
                set(value) {
                    this@RiffPlayerUiController.libraryClientEnabled = value
                }
            override val selectedStorageAvailable: Boolean
                get() = this@RiffPlayerUiController.selectedStorageAvailable
            override val playbackConnection: PlayerPlaybackConnection
                get() = this@RiffPlayerUiController.playbackConnection

            override fun currentGrants(): List<SafGrantUiItem> = currentSafGrants()

            override fun ensureGrantChangeAvailable() {
                // error throws IllegalStateException. Closed or non-ALLOWED settings are checked
                // first, so that message wins when both conditions fail.
                if (
                    azClosed ||
                    settingsAccessPolicy().access != SettingsAccess.ALLOWED
                ) {
                    error("Settings are unavailable")
                }
                // Checks both the cached volatile flag and a fresh query of the selected root, so
                // a change that has not yet been reconciled still blocks grant edits.
                if (!selectedStorageAvailable ||
                    !this@RiffPlayerUiController.dataStorage.selectedRootAvailable()
                ) {
                    error("Selected external storage is unavailable")
                }
            }

            override fun updateState(transform: (PlayerUiState) -> PlayerUiState) {
                this@RiffPlayerUiController.updateState(transform)
            }
        }
    )
    /**
     * Status precedence: unavailable storage first, then a missing store, else loading. If storage
     * is unavailable and the store is null, the user sees the storage message.
     */
    private var state: PlayerUiState = PlayerUiState(
        screen = PlayerScreen.MAIN,
        root = projectPlaylistRoot(),
        nowPlaying = activeQueue.toInitialNowPlaying(),
        reactions = playerStateStore?.loadReactions().orEmpty()
            .mapValues { (_, stored) -> stored.toUi() },
        activeContentMode = libraryProjection.contentMode.toUi(),
        audiobookBindings = libraryProjection.audiobookOverrides.mapValues { (_, override) ->
            override.toUi()
        },
        audiobookSpeed = playerStateStore?.loadAudiobookSpeed(activeProfileId)
            ?: AudiobookSpeed.NORMAL,
        aiSelection = runCatching {
            playerStateStore?.loadAiSelection(activeProfileId)?.toUi()
        }.getOrNull() ?: AiSelectionUiState(),
        settings = settingsController.snapshot().committed.toUiState(activeProfileId),
        simpleDataStorageActive = selectedStorageAvailable,
        dataStorageItems = availableDataStorageItems(),
        selectedDataStorageFingerprint = dataStorageId(initialSelection),
        selectedDataStorageLabel = dataStorage.displayName(initialSelection),
        playbackStatus = when {
            !selectedStorageAvailable -> "Selected external storage is unavailable"
            playerStateStore == null -> "Player state is unavailable"
            else -> "Loading library…"
        },
        renderedMediaId = activeQueue?.orderedOccurrences().orEmpty().map(PlaybackQueueOccurrence::mediaId),
        renderedQueueIndex = activeQueue?.checkpoint?.occurrenceId.toQueueIndex(activeQueue),
        playbackCapabilities = bookmarkPolicy.allowed,
        accessMode = settingsAccessPolicy().access,
        settingsEntry = settingsAccessPolicy().entry,
        playlistMutationsAllowed = settingsAccessPolicy().playlistMutationsAllowed,
    )
    /**
     * Both scheduling and posting go through the main-thread handler. Each sampled status replaces
     * only playbackStatus and leaves the rest of the state unchanged.
     */
    private val indexerStatus = IndexerStatusSampler(
        schedule = { runnable, delayMs -> main.postDelayed(runnable, delayMs) },
        post = main::post,
        updateState = { status ->
            updateState { current -> current.copy(playbackStatus = status) }
        },
    )
    /**
     * Needs both AAOS mode and the automotive feature, so a cached "aaos" on a non-automotive
     * device yields null. If the monitor constructor throws, the result is also null.
     */
    private var aaosRestrictions: AaosUxRestrictionMonitor? = if (
        bookmarkMode == ApplicationMode.AAOS &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    ) {
        runCatching {
            AaosUxRestrictionMonitor(context) { motion ->
                bookmarkMotion = motion
                // Motion is stored first, then the reading checkpoint is posted to the main
                // thread, so the checkpoint sees the new restriction.
                main.post { checkpointActiveReading() }
            }
        }.getOrNull()
    } else {
        null
    }

    init {
        // The media mount, unmount, eject and removal broadcasts carry file: data URIs. A filter
        // without the "file" scheme would match none of them.
        context.registerReceiver(
            storageReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addDataScheme("file")
            },
        )
    }

    private val playbackConnection = PlayerPlaybackConnection(context)
    /**
     * Observation starts as soon as the connection exists; every playback snapshot is routed to
     * onPlaybackSnapshot.
     */
    private var playbackObservation: AutoCloseable? = playbackConnection.observe(::onPlaybackSnapshot)
    /**
     * Stays false unless the startup route below finds a usable read grant.
     */
    private var libraryClientEnabled = false

    init {
        // Null when the grant lookup throws; requiresInitialSafGrantSelection receives that
        // nullable result.
        val hasPersistedReadGrant = runCatching { safGrantStore.hasPersistedReadGrant() }.getOrNull()
        // Without a usable read grant the library client stays off and the user is sent to pick a media folder.
        if (requiresInitialSafGrantSelection(hasPersistedReadGrant)) {
            state =
                if (settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
                    // With ALLOWED access, settings are opened, then the grant selector on top,
                    // with focus on the first entry. Otherwise only the status text changes. In
                    // both branches the library client is not started.
                    safGrantEditor.openSafGrantSelector(openSettings(getState())).copy(
                        playbackStatus = "Add a media folder to begin",
                        settingsFocusIndex = 0,
                    )
                } else {
                    getState().copy(playbackStatus = "Media folder selection requires Settings access")
                }
        } else {
            libraryClientEnabled = true
            libraryClient.start()
        }
        // The sampler starts on both routes, so status updates also flow while the user is still
        // choosing a folder.
        indexerStatus.start()
        Log.i(
            "RiffPlayerUi",
            "startup_route persisted_read_grant=$hasPersistedReadGrant screen=${getState().screen} indexer_enabled=$libraryClientEnabled",
        )
    }

    /**
     * Declared after both init blocks, so startup routing cannot use playlist actions. Host
     * getters read the live profile, store and state at each call.
     */
    private val playlistActions = PlayerPlaylistActions(
        object : PlayerPlaylistActions.Host {
            override val state: PlayerUiState get() = this@RiffPlayerUiController.getState()
            override val profile: Int get() = this@RiffPlayerUiController.activeProfileId
            override val store: PlayerStateStore? get() = this@RiffPlayerUiController.playerStateStore
            override val executor: ExecutorService get() = this@RiffPlayerUiController.workers

            override fun beginWrite(): Boolean = this@RiffPlayerUiController.beginPlaylistWrite()

            override fun sourceMediaIds(sourceId: String): List<MediaId> =
                this@RiffPlayerUiController.sourceMediaIds(sourceId)

            override fun projectRoot(profile: Int): BrowserItem =
                this@RiffPlayerUiController.projectPlaylistRoot(profile)

            override fun publish(
                root: BrowserItem,
                profile: Int,
                transform: (PlayerUiState, BrowserItem) -> PlayerUiState,
            ) {
                this@RiffPlayerUiController.updatePlaylistProjection(root, profile, transform)
            }

            override fun updateState(transform: (PlayerUiState) -> PlayerUiState) {
                this@RiffPlayerUiController.updateState(transform)
            }

            override fun clearAiQueue() {
                this@RiffPlayerUiController.pendingAiQueue = null
            }

            // Looks up the navigation container at the key path [playlists category id, playlist
            // item id]. The result is an empty list when that playlist has no cached container or
            // no A–Z steps.
            override fun playlistSteps(playlistId: Long): List<AzGroup> =
                this@RiffPlayerUiController.navigation.containers[
                    listOf(
                        HierarchyRoot.PLAYLISTS.categoryId,
                        playlistItemId(playlistId),
                    ),
                ]?.azSteps.orEmpty()
        },
    )
}
