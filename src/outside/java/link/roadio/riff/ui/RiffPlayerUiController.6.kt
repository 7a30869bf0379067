package link.roadio.riff.ui

class RiffPlayerUiController(
    private val engine: PlayerEngine,
    private val equalizer: PlayerEqualizerController,
    private val actions: PlayerActions,
    private val libraryProvider: PlayerLibraryProvider,
    private val browserTree: BrowserTree,
    private val dataStorage: ApplicationDataStorage,
    private val safGrantStore: PlayerSafGrantStore,
    private val reloadRuntime: () -> Unit,
    fingerprintCacheStore: FingerprintCacheStore,
    private val applicationIdentity: ApplicationIdentity = ApplicationIdentity(versionName = "dev"),
    private val initialProfileId: Int? = null,
    playerStateStore: PlayerStateStore? = null,
    private val statePersistenceExecutor: Executor? = null,
    private val startupExecutor: Executor? = null,
    dataStorageAvailable: (ApplicationDataSelection) -> Boolean = dataStorage::available,
    private val openDataStorageSettings: () -> Unit = {},
) : PlayerUiController, AutoCloseable {
    // Runnables to notify after state changes; a copy-on-write list lets observers be registered
    // from any thread without disturbing a pass that is iterating over it.
    private val observers = CopyOnWriteArrayList<Runnable>()
    @Volatile
    private var shutdownStarted = false

    // Cached result of the availability check for the current storage selection, read by
    // transitions without calling the check again; volatile so writes from other threads become
    // visible.
    @Volatile
    private var selectedStorageAvailable = dataStorageAvailable(dataStorage.selection())
    // Replacing the check re-runs it at once, so selectedStorageAvailable never reflects an
    // outdated check.
    private var dataStorageAvailable = dataStorageAvailable
        set(value) {
            field = value
            selectedStorageAvailable = value(dataStorage.selection())
        }
    private var dataStorageLayout = DataOrganizer(dataStorage.dataRoot)
    private var dataMigrationFuture: java.util.concurrent.Future<*>? = null
    private val effects = mutableListOf<PlayerEffect>()
    @Volatile
    private var saveWorkers: Executor? = statePersistenceExecutor
    // True only when no persistence executor was injected.
    private val ownsSaveWorkers = statePersistenceExecutor == null
    // A single thread runs profile work one task at a time, in submission order, at one step below
    // normal priority.
    private val profileWorkers: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "riff-profile").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    private var playerStateStore: PlayerStateStore? = playerStateStore
    // Falls back to PlayerStateStore.DEFAULT_PROFILE_ID when no starting profile is given.
    private var activeProfileId = initialProfileId ?: PlayerStateStore.DEFAULT_PROFILE_ID
    // Profile that the open settings draft will be saved to; null means no draft save can run,
    // because startSettingsSave returns early on null.
    private var draftProfileId: Int? = null
    private var settingsSaveInProgress = false
    // Default settings take the storage display name as their data location.
    private var settingsController = PlayerSettingsController(
        defaultSettings = PlayerSettings(dataLocation = dataStorage.displayName()),
        profileId = activeProfileId,
    )
    @Volatile private var libraryProjection: PlayerLibraryProjection? = null
    @Volatile private var fingerprintCache: FingerprintLibraryCache? = null
    @Volatile private var fingerprintCacheStore: FingerprintCacheStore? = fingerprintCacheStore
    @Volatile private var browsePlugins: List<BrowsePagePlugin>? = null
    @Volatile private var loadedPlayerPlugins: List<PlayerPagePlugin>? = null
    private var retainedTracks: List<BrowserItem>? = null
    private var libraryRoot: BrowserItem? = null
    private var browserTracksCache: List<BrowserItem>? = null
    private var playbackOrder = PlayerPlaybackOrder.SEQUENTIAL
    // Built from engine, equalizer and settings snapshots taken at construction; storage status
    // comes from the cached availability, and the sleep timer gets two no-op callbacks.
    override var state = PlayerUiState(
        nowPlaying = engine.state(),
        equalizer = equalizer.state(),
        playerPagePlugins = translationRegistry.playerPages(),
        settings = settingsController.snapshot().active,
        settingsProfileId = settingsController.snapshot().profileId,
        dataStorageAvailable = selectedStorageAvailable,
        dataStorageDisplayName = this.dataStorage.displayName(),
        dataStorageStatusMessage = dataStorageStatus(selectedStorageAvailable),
        playbackOrder = playbackOrder,
        canPlayPreviousTrack = false,
        canPlayNextTrack = false,
        sleepTimer = PlayerSleepTimer(engine, applicationIdentity.browserHandlerName, {}, {}),
    )
        private set
}
