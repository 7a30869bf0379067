/*
 * Keeps the player UI's state and exposes it through PlayerUiController, and can be shut down
 * through AutoCloseable. Work is spread over a Handler and three executor services, so a handful
 * of fields are @Volatile for visibility across threads while the rest are plain. UI state
 * observers sit in a copy-on-write list. Pending AI selections are buffered in an
 * insertion-ordered map that is paired with a separate lock-style object. Library data is held as
 * read-only maps keyed by MediaId.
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
import link.roadio.riff.StartupTrace
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.playback.AudiobookSpeed
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.core.selection.AiHeatmapBuilder
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiQueueGenerator
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.BookmarkActionPolicy
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.core.settings.PlayerSettingsSnapshot
import link.roadio.riff.player.core.settings.RestrictionSource
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.core.settings.SettingsAccessPolicy
import link.roadio.riff.player.core.settings.SettingsEntry
import link.roadio.riff.player.library.CuetreeBrowserTree
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryModel
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.playback.PlaybackEngineState
import link.roadio.riff.player.playback.PlayerPlaybackBridge
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.playback.materializeManualQueue
import link.roadio.riff.player.storage.AiPlaybackHistorySnapshot
import link.roadio.riff.player.storage.PlaybackCheckpoint
import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.PlaylistKind
import link.roadio.riff.player.storage.StoredAiSelection
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.player.storage.StoredReaction
import link.roadio.riff.storage.root.ApplicationDataLocation
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class RiffPlayerUiController(
    private val context: Context,
) : PlayerUiController, AutoCloseable {
    /**
     * Nullable, so null is a distinct "no generation yet" value that no real Long can collide
     * with.
     */
    private var aiAugmentationGeneration: Long? = null
    @Volatile private var aiHeatmapRequestToken = 0L
    @Volatile private var aiPteAvailabilityRequestToken = 0L
    @Volatile private var aiRequestToken = 0L
    private var aiSelectionPersistenceScheduled = false
    /**
     * Volatile so a close on one thread is seen by readers on other threads without locking.
     */
    @Volatile private var azClosed = false
    private var azFuture: Future<*>? = null
    private var azPrepared: AzPreparedSection? = null
    private var azRequest: AzSearchQuery? = null
    private var azRequestToken = 0L
    private var bookmarkWriteInProgress = false
    private var commandEpoch = 0L
    private var currentPlaybackCatalog: PlayerPlaybackCatalog? = null
    private var draftProfileId: Int? = null
    private var installedBrowseNamePolicy: Boolean? = null
    private var installedBrowseProfile: Int? = null
    private var installedBrowseSource: BrowserItem? = null
    private var libraryReloadFuture: Future<*>? = null
    private var libraryReloadToken = 0L
    @Volatile private var pendingAiQueue: List<AiQueueCandidate>? = null
    private var playlistWriteProfile: Int? = null
    private var rowActionsReturn: PlayerUiState? = null
    @Volatile private var settingsRecoveryAuthorized = false
    private var settingsSaveInProgress = false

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
            activeLocation = initialSelection.location.toPlayer(),
        )
    }.getOrNull() ?: PlayerSettings(dataLocation = initialSelection.location.toPlayer())
    /**
     * The access policy is passed as a function reference, so the controller is asked for the
     * current policy each time rather than a copy taken at construction.
     */
    private var settingsController: PlayerSettingsController = PlayerSettingsController(
        initial = initialSettings,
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
        mode = libraryProjection.contentMode,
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
    override var state: PlayerUiState = PlayerUiState(
        screen = PlayerScreen.MAIN,
        root = projectPlaylistRoot(),
        nowPlaying = activeQueue.toInitialNowPlaying(),
        reactions = playerStateStore?.loadReactions().orEmpty()
            .mapValues { (_, stored) -> stored.toUi() },
        contentMode = libraryProjection.contentMode.toUi(),
        audiobookOverrides = libraryProjection.audiobookOverrides.mapValues { (_, override) ->
            override.toUi()
        },
        audiobookSpeed = playerStateStore?.loadAudiobookSpeed(activeProfileId)
            ?: AudiobookSpeed.NORMAL,
        aiSelection = runCatching {
            playerStateStore?.loadAiSelection(activeProfileId)?.toUi()
        }.getOrNull() ?: AiSelectionUiState(),
        settings = settingsController.snapshot().committed.toUiState(activeProfileId),
        selectedStorageAvailable = selectedStorageAvailable,
        dataStorageLocations = availableDataStorageItems(),
        activeDataStorageId = dataStorageId(initialSelection),
        activeDataStorageLabel = dataStorage.displayName(initialSelection),
        status = when {
            !selectedStorageAvailable -> "Selected external storage is unavailable"
            playerStateStore == null -> "Player state is unavailable"
            else -> "Loading library…"
        },
        queueMediaIds = activeQueue?.orderedOccurrences().orEmpty().map(PlaybackQueueOccurrence::mediaId),
        queueIndex = activeQueue?.checkpoint?.occurrenceId.toQueueIndex(activeQueue),
        bookmarkMarkAllowed = bookmarkPolicy.allowed,
        settingsAccess = settingsAccessPolicy().access,
        settingsEntry = settingsAccessPolicy().entry,
        playlistMutationsAllowed = settingsAccessPolicy().playlistMutationsAllowed,
    )
        private set
    /**
     * Both scheduling and posting go through the main-thread handler. Each sampled status replaces
     * only status and leaves the rest of the state unchanged.
     */
    private val indexerStatus = IndexerStatusSampler(
        schedule = { runnable, delayMs -> main.postDelayed(runnable, delayMs) },
        cancel = main::removeCallbacks,
        display = { status ->
            updateState { current -> current.copy(status = status) }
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
                main.post { applyMotionRestriction(motion) }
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
     * Observation starts on the main thread once the startup route below has set the state: a
     * snapshot applied while this constructor still runs on a worker could overwrite the route's
     * state. Every playback snapshot is routed to applyPlaybackEngineState.
     */
    private var playbackObservation: AutoCloseable? = null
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
                    // With ALLOWED access, settings and More settings are opened, then the grant
                    // selector on top, with focus on the first entry. Otherwise only the status
                    // text changes. In both branches the library client is not started.
                    safGrantEditor.openSafGrantSelector(reduce(openSettings(state), PlayerUiAction.OpenMoreSettings)).copy(
                        status = "Add a media folder to begin",
                        selectorIndex = 0,
                    )
                } else {
                    state.copy(status = "Media folder selection requires Settings access")
                }
        } else {
            libraryClientEnabled = true
            libraryClient.start()
        }
        // The sampler starts on both routes, so status updates also flow while the user is still
        // choosing a folder.
        indexerStatus.start()
        main.post { playbackObservation = playbackConnection.observe(::applyPlaybackEngineState) }
        Log.i(
            "RiffPlayerUi",
            "startup_route persisted_read_grant=$hasPersistedReadGrant screen=${state.screen} indexer_enabled=$libraryClientEnabled",
        )
    }

    /**
     * Declared after both init blocks, so startup routing cannot use playlist actions. Host
     * getters read the live profile, store and state at each call.
     */
    private val playlistActions = PlayerPlaylistActions(
        object : PlayerPlaylistActions.Host {
            override val state: PlayerUiState get() = this@RiffPlayerUiController.state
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

    /*
     * Keeps the one current PlayerUiState and sends every PlayerUiAction through a fixed series of
     * guards: an open SAF warning, a settings save, a playlist write, settings access, the AZ overlay,
     * storage migration, a SAF grant commit, AI data readiness and storage availability. An action
     * that passes goes to its own handler or to reduce, and every observer then receives the new
     * state. The motion restriction decides both settings access and whether bookmarking is allowed.
     * applyMotionRestriction recomputes these flags and leaves the settings draft screens once access
     * is lost. The order of the guards matters, because an early return skips every later step.
     */
    /**
     * Rebuilt on every read from the current mode and motion, so it always reflects the latest
     * applyMotionRestriction.
     */
    private val bookmarkPolicy: BookmarkActionPolicy
        get() = BookmarkActionPolicy(bookmarkMode, bookmarkMotion)
    /**
     * Falls back to AUTO when there is no store or it has no saved settings for the initial
     * location.
     */
    private fun installationDimBacklight(): PlayerDimBacklightMode =
        playerStateStore?.loadSettings(initialSelection.location.toPlayer())?.dimBacklight
            ?: PlayerDimBacklightMode.AUTO
    /**
     * Computed on each read from the config flag and the mode, so it is never cached.
     */
    internal val systemBrightnessWorkaroundAllowed: Boolean
        get() = systemBrightnessWorkaroundEnabled(
            uiConfig.boolean(
                "behavior.systemBrightnessWorkaroundEnabled",
            ),
            bookmarkMode,
        )
    /**
     * The restriction source is AAOS_UXR on AAOS and UNAVAILABLE elsewhere; the recovery flag lets
     * a recovery hold change the resulting access.
     */
    internal fun settingsAccessPolicy() = SettingsAccessPolicy(
        bookmarkMode,
        bookmarkMotion,
        when {
            bookmarkMode == ApplicationMode.AAOS -> RestrictionSource.AAOS_UXR
            else -> RestrictionSource.UNAVAILABLE
        },
        settingsRecoveryAuthorized,
    )
    fun canOpenSettingsDocumentTree(): Boolean =
        settingsAccessPolicy().access == SettingsAccess.ALLOWED

    // Reacts to a new motion restriction: leaves settings drafts that are no longer allowed
    // and refreshes the access flags shown in the UI.
    private fun applyMotionRestriction(motion: MotionRestriction) {
        bookmarkMotion = motion
        // A known motion value ends any earlier recovery authorization; UNKNOWN keeps it so that a
        // recovery entry survives.
        if (motion != MotionRestriction.UNKNOWN) {
            settingsRecoveryAuthorized = false
        }
        if (!azClosed) {
            updateState { old ->
                val access = settingsAccessPolicy().access
                val playlistMutationsAllowed = settingsAccessPolicy().playlistMutationsAllowed
                // For example, with SETTINGS shown and a new restriction that makes access
                // anything but ALLOWED, the draft is cancelled, the draft profile forgotten and
                // the screen returns to MAIN.
                val base = if (old.screen in SETTINGS_DRAFT_SCREENS && access != SettingsAccess.ALLOWED) {
                    // Cancel is sent only when a draft exists.
                    if (settingsController.snapshot().draft != null) {
                        settingsController.execute(PlayerSettingsCommand.Cancel)
                    }
                    settingsRecoveryAuthorized = false
                    draftProfileId = null
                    old.copy(screen = PlayerScreen.MAIN)
                } else {
                    old
                }
                // Playlist name and delete dialogs are dropped whenever mutations become
                // disallowed, even on screens other than settings.
                base.copy(
                    playlistNameRequest = if (playlistMutationsAllowed) old.playlistNameRequest else null,
                    pendingPlaylistDelete = if (playlistMutationsAllowed) old.pendingPlaylistDelete else null,
                    playlistMutationsAllowed = playlistMutationsAllowed,
                    settingsAccess = settingsAccessPolicy().access,
                    settingsEntry = settingsAccessPolicy().entry,
                    bookmarkMarkAllowed = bookmarkPolicy.allowed,
                )
            }
        }
    }

    /**
     * The new observer gets the current state at once rather than waiting for the next change.
     */
    override fun observe(observer: (PlayerUiState) -> Unit): AutoCloseable {
        observers.add(observer)
        observer(state)
        return AutoCloseable { observers.remove(observer) }
    }

    override fun dispatch(action: PlayerUiAction) {
        // Handled before every guard, because the open warning itself blocks all other actions at
        // the next line.
        if (action == PlayerUiAction.AcknowledgeSafListingBug) {
            libraryClient.acknowledgeSafListingBug(); return
        }
        if (state.safListingBugWarning != null || settingsSaveInProgress || playlistWriteProfile != null) return
        if (action == PlayerUiAction.OpenSettings || action == PlayerUiAction.OpenSettingsLongPress ||
            action == PlayerUiAction.OpenSettingsRecovery
        ) {
            // The action must match the entry the policy currently requires: if the policy wants
            // RECOVERY_HOLD, a plain press is refused with a hint to hold, and any other mismatch
            // returns silently.
            val required = when (action) {
                PlayerUiAction.OpenSettings -> SettingsEntry.PRESS
                PlayerUiAction.OpenSettingsLongPress -> SettingsEntry.LONG_PRESS
                else -> SettingsEntry.RECOVERY_HOLD
            }
            if (state.screen != PlayerScreen.MAIN) return
            if (settingsAccessPolicy().entry != required) {
                if (action == PlayerUiAction.OpenSettings && settingsAccessPolicy().entry == SettingsEntry.RECOVERY_HOLD) {
                    updateState {
                        it.copy(status = "Motion input unavailable; hold Settings to open")
                    }
                }
                return
            }
            // The flag is set before the access check because the policy reads it; if access is
            // still not ALLOWED, the flag is revoked again.
            if (action == PlayerUiAction.OpenSettingsRecovery) settingsRecoveryAuthorized = true
            if (settingsAccessPolicy().access != SettingsAccess.ALLOWED) {
                settingsRecoveryAuthorized = false
                return
            }
            // The settings state is also recorded in the navigation hierarchy before observers are
            // told.
            state = openSettings(state).also(navigation::rememberHierarchy)
            notifyObservers()
            return
        }
        // Refused actions leave the state unchanged apart from the error message.
        if (action.requiresSettingsAccess() && settingsAccessPolicy().access != SettingsAccess.ALLOWED) {
            updateState {
                it.copy(
                    status =
                        "Settings are unavailable under the current restrictions",
                )
            }
            return
        }
        // Saves start only after the access check has passed.
        if (action == PlayerUiAction.SaveSettings || action == PlayerUiAction.SaveMoreSettings) {
            startSettingsSave(action == PlayerUiAction.SaveMoreSettings)
            return
        }
        // Requested for every action except IdleTimeout, and before the AZ overlay and later
        // guards, so even an action dropped later still triggers a checkpoint.
        if (action != PlayerUiAction.IdleTimeout) PlayerPlaybackBridge.requestCheckpoint()
        if (state.screen == PlayerScreen.AZ_SEARCH && !action.allowedDuringAzOverlay()) return
        // Leaving for main, timing out or closing AI actions bumps the token and drops any pending
        // AI queue.
        if (action == PlayerUiAction.OpenMain || action == PlayerUiAction.IdleTimeout || action == PlayerUiAction.CloseAiActions) {
            aiRequestToken++
            pendingAiQueue = null
        }
        // Closing a selector that was opened for the generated AI queue discards that queue.
        if (action == PlayerUiAction.ClosePlaylistSelector && state.playlistSourceItemId == "ai:generated") {
            pendingAiQueue = null
        }
        if (state.storageMigrationInProgress) return
        // While a SAF grant commit is running, idle timeouts and edits to the grant draft are
        // ignored.
        if (safGrantEditor.commitInProgress.get() && (action == PlayerUiAction.IdleTimeout || action.mutatesSafGrantDraft())) return
        if (!state.aiDataReady && action.requiresReadyAiData()) return
        // If a playlist dialog is open, the failure is reported through playlistActions; otherwise
        // it becomes the error message.
        if (!selectedStorageAvailable && action.requiresAvailableStorage()) {
            if (state.playlistNameRequest != null || state.pendingPlaylistDelete != null) {
                playlistActions.playlistMutationFailed(
                    IllegalArgumentException("Selected external storage is unavailable"),
                )
            } else {
                updateState { it.withStorageUnavailable() }
            }
            return
        }
        // Playlist changes are refused when the policy forbids them or another mutation is still
        // running.
        if (action.isPlaylistMutation() && (!settingsAccessPolicy().playlistMutationsAllowed || state.playlistMutationInProgress)) {
            updateState { it.copy(status = "Playlist changes are unavailable right now") }; return
        }
        // Leaving row actions first commits the audiobook draft; a true result consumes the
        // action.
        if (state.screen == PlayerScreen.ROW_ACTIONS && action.leavesRowActions() &&
            commitRowActionsAudiobookDraft(action)
        ) return
        if (action == PlayerUiAction.AdvanceAudiobookSpeed || action == PlayerUiAction.ResetAudiobookSpeed) {
            changeAudiobookSpeed(action == PlayerUiAction.ResetAudiobookSpeed); return
        }
        if (action == PlayerUiAction.ToggleContentMode) {
            persistContentMode(); return
        }
        // Reduced without updating the navigation hierarchy.
        if (action is PlayerUiAction.SetAudiobookChoice) {
            state = reduce(state, action)
            notifyObservers()
            return
        }
        // Observers are notified and persistence is scheduled only when the AI selection really
        // changes; choosing the current size again does nothing.
        if (action is PlayerUiAction.SetAiSize || action is PlayerUiAction.ToggleAiPteBand || action is PlayerUiAction.SetAiPoint) {
            val updated = reduce(state, action)
            if (updated.aiSelection != state.aiSelection) {
                state = updated
                notifyObservers()
                scheduleAiSelectionPersistence(activeProfileId, updated.aiSelection)
            }
            return
        }
        // Both Play and navigating onto a TRACK row start a manual queue from that item.
        if (action is PlayerUiAction.Play) { persistManualQueue(action.itemId); return }
        if (action is PlayerUiAction.NavigateTo &&
            rowById(state.currentNode().children, action.itemId)?.kind == BrowserKind.TRACK
        ) { persistManualQueue(action.itemId); return }
        if (action == PlayerUiAction.CreateAiQueue) {
            persistAiQueue(); return
        }
        if (action == PlayerUiAction.OpenAiPlaylistSelector) {
            prepareAiPlaylistSelector(); return
        }
        // Only items found by reaction key and marked eligible take a reaction; others are ignored
        // silently.
        if (action is PlayerUiAction.SetReaction) {
            findByReactionKey(state.root, action.itemId)
                ?.takeIf(BrowserItem::aiReactionEligible)
                ?.let { persistReaction(action.itemId, action.preference, action.toggleBan) }
            return
        }
        if (action is PlayerUiAction.SetCurrentReaction) {
            // Requires a playing media id that is eligible for reactions; otherwise the action is
            // dropped.
            val media = state.nowPlaying.mediaId?.takeIf { state.nowPlaying.aiReactionEligible } ?: return
            persistReaction(trackReactionKey(media), action.preference, action.toggleBan); return
        }
        if (action is PlayerUiAction.AddToPlaylist) {
            playlistActions.addSourceToPlaylist(action.playlistId); return
        }
        if (action == PlayerUiAction.ConfirmPlaylistName) {
            playlistActions.confirmPlaylistName(); return
        }
        if (action == PlayerUiAction.ConfirmPlaylistDelete) {
            playlistActions.confirmPlaylistDelete(); return
        }
        if (action is PlayerUiAction.RemovePlaylistOccurrence) {
            playlistActions.removePlaylistOccurrence(action.playlistId, action.occurrenceId); return
        }
        if (action is PlayerUiAction.RemoveBookmark) {
            playlistActions.removeBookmark(action.playlistId, action.markId); return
        }
        if (action == PlayerUiAction.MarkBookmark) {
            markBookmark(); return
        }
        if (action == PlayerUiAction.Previous || action == PlayerUiAction.Next || action == PlayerUiAction.TogglePlayback ||
            action == PlayerUiAction.ToggleRepeat || action == PlayerUiAction.ToggleShuffle || action is PlayerUiAction.Seek
        ) { dispatchPlaybackAction(action); return }
        // A finished playback still requests no reduce step.
        if (action == PlayerUiAction.PlaybackFinished) return
        // Every remaining action goes through reduce, and the result is recorded in the navigation
        // hierarchy.
        val updatedState = reduce(state, action)
        state = updatedState.also(navigation::rememberHierarchy)
        notifyObservers()
    }

    /*
     * Owns the player UI's executors, storage receiver, playback connection and library client, and
     * releases them all in close. Close first sets azClosed and increments each request token, so any
     * token value captured earlier no longer matches, then stops executors and connections.
     */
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

    /*
     * Turns each PlayerUiAction into a new immutable PlayerUiState, mostly through copy calls. reduce
     * first asks settingsUiTransition whether the action is a settings change. If it is, the matching
     * command runs through the settings controller and the result is applied. Any other action falls
     * into one exhaustive when, which either delegates to the navigation state or the SAF grant
     * editor, edits fields directly, or returns the old state unchanged. Two mutable fields carry
     * state across calls: rowActionsReturn is saved when a row actions menu opens and read when it
     * closes, and draftProfileId is cleared on settings cancel. The lateinit collaborators must be
     * assigned before reduce is called.
     */
    // Maps each PlayerUiAction onto a new PlayerUiState; settings transitions are resolved first.
    private fun reduce(old: PlayerUiState, action: PlayerUiAction): PlayerUiState {
        // Settings transitions take precedence, so an action that settingsUiTransition maps never
        // reaches the when below.
        val transition = settingsUiTransition(action)
        if (transition != null) {
            val updated = applySettings(
                old,
                settingsController.execute(transition.command),
                transition.screen,
            )
            // A transition that asks for a reset moves back to page 0 and to the top of the
            // selector list, with no scroll offset.
            val positioned = if (transition.resetPosition) {
                updated.copy(page = 0, selectorIndex = 0, selectorOffset = 0)
            } else {
                updated
            }
            val status = transition.status
            // A null status keeps whatever status applySettings produced; only a non-null
            // one replaces it.
            return if (status == null) {
                positioned
            } else {
                positioned.copy(status = status)
            }
        }
        return when (action) {
            PlayerUiAction.AcknowledgeSafListingBug -> old
            PlayerUiAction.IdleTimeout -> idleTransition(old)
            PlayerUiAction.PlaybackFinished -> playbackFinished(old)
            // Any A–Z search is cancelled first. The target screen is chosen from old.screen
            // rather than the cancelled state: PLAYBACK goes to MAIN, and any other screen, such
            // as SETTINGS, goes to PLAYBACK.
            PlayerUiAction.TogglePlaybackSurface -> {
                val base = navigation.cancelAzSearch(old)
                base.copy(
                    screen = if (old.screen == PlayerScreen.PLAYBACK) PlayerScreen.MAIN else PlayerScreen.PLAYBACK,
                )
            }
            PlayerUiAction.OpenMain -> openMain(navigation.cancelAzSearch(old))
            // These actions, like the other groups that return old below, leave the UI state
            // unchanged in this reducer.
            PlayerUiAction.ToggleContentMode, PlayerUiAction.AdvanceAudiobookSpeed,
            PlayerUiAction.ResetAudiobookSpeed -> old
            is PlayerUiAction.OpenCategory -> navigation.openCategory(old, action.categoryId)
            is PlayerUiAction.NavigateTo -> navigation.navigate(old, action.itemId)
            PlayerUiAction.NavigateParent -> navigation.navigateParent(old)
            is PlayerUiAction.SelectAzBreadcrumb -> navigation.navigateAzBreadcrumb(old, action)
            // OpenAzSearch acts as a toggle. Sent while AZ_SEARCH is already showing, it applies
            // the current search instead of opening a new one.
            PlayerUiAction.OpenAzSearch -> if (old.screen == PlayerScreen.AZ_SEARCH) applyAzSearch(old) else navigation.openAzSearch(old)
            PlayerUiAction.CancelAzSearch -> navigation.cancelAzSearch(old)
            PlayerUiAction.AzBackspace -> navigation.backspaceAzSearch(old)
            is PlayerUiAction.SelectAzGroup -> navigation.selectAzGroup(old, action.group)
            is PlayerUiAction.ReportHierarchyViewport -> navigation.reportHierarchyViewport(old, action)
            is PlayerUiAction.PreviousPage -> old.copy(
                page = (old.page - 1).coerceAtLeast(0),
                pageSize = action.pageSize,
            )
            is PlayerUiAction.NextPage -> old.copy(page = old.page + 1, pageSize = action.pageSize)
            is PlayerUiAction.RememberFocus -> old.copy(focusedItemId = action.itemId)
            is PlayerUiAction.RememberSelectorPosition -> old.copy(
                selectorIndex = action.index.coerceAtLeast(0),
                selectorOffset = action.offset.coerceAtLeast(0),
                pageSize = action.pageSize.coerceAtLeast(1),
                page = action.index.coerceAtLeast(0) / action.pageSize.coerceAtLeast(1),
            )
            is PlayerUiAction.SelectorScrolled -> reduce(
                old,
                PlayerUiAction.RememberSelectorPosition(action.position.index, action.position.offset, action.position.pageSize),
            )
            is PlayerUiAction.Play, is PlayerUiAction.SetReaction, is PlayerUiAction.SetCurrentReaction -> old

            is PlayerUiAction.SetAudiobookChoice -> {
                // The draft choice changes only when the row actions menu is open, no audiobook
                // commit is running, and the acted-on row is an album, folder or track whose
                // reactionKey equals the action's objectKey. Any other case, such as a menu for a
                // different row, keeps the state as it is.
                val keepOpen = old.screen == PlayerScreen.ROW_ACTIONS &&
                    !old.audiobookCommitInProgress &&
                    findBrowserItem(old.root, old.actionsItemId.orEmpty())
                        ?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }
                        ?.reactionKey == action.objectKey
                if (keepOpen) {
                    old.copy(audiobookChoiceDraft = action.choice)
                } else {
                    old
                }
            }

            is PlayerUiAction.SetAiSize -> old.copy(aiSelection = old.aiSelection.selectSize(action.size))
            is PlayerUiAction.ToggleAiPteBand -> if (old.aiPteAvailable) {
                // When aiPteAvailable is false the band toggle is ignored and aiSelection stays as
                // it was.
                old.copy(aiSelection = old.aiSelection.togglePteBand(action.pteBand))
            } else {
                old
            }
            is PlayerUiAction.SetAiPoint -> old.copy(aiSelection = old.aiSelection.selectPoint(action.arousal, action.valence))
            PlayerUiAction.OpenAiActions -> old.copy(screen = PlayerScreen.AI_ACTIONS)
            PlayerUiAction.CloseAiActions -> old.copy(screen = PlayerScreen.AI)
            PlayerUiAction.CreateAiQueue,
            PlayerUiAction.OpenAiPlaylistSelector -> old

            is PlayerUiAction.OpenRowActions -> {
                // The row is null when the id is absent from the tree. The menu still opens, but
                // with no reaction key and a null audiobookChoiceDraft.
                val row = findBrowserItem(old.root, action.itemId)
                // State restored when the row actions menu is closed.
                rowActionsReturn = old.copy(focusedItemId = action.itemId)
                // Only album, folder and track rows have a reaction key. The draft starts from the
                // stored override for that key, or from AUTO when there is none.
                val reactionKey = row?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }?.reactionKey
                old.copy(
                    screen = PlayerScreen.ROW_ACTIONS,
                    focusedItemId = action.itemId,
                    actionsItemId = action.itemId,
                    playlistSourceItemId = null,
                    audiobookChoiceDraft = reactionKey?.let { old.audiobookOverrides[it] ?: AudiobookChoice.AUTO },
                )
            }
            // Returns to the hierarchy using the snapshot saved by the last OpenRowActions, which
            // is null if no menu was opened first.
            PlayerUiAction.CloseRowActions -> resumeHierarchyAfterMenu(old, rowActionsReturn)

            is PlayerUiAction.OpenPlaylistSelector -> old.copy(
                screen = PlayerScreen.PLAYLIST_SELECTOR,
                page = 0,
                selectorIndex = 0,
                selectorOffset = 0,
                playlistSourceItemId = action.sourceItemId,
                playlistSelectorChoices = musicPlaylistChoices(),
            )
            // The "ai:generated" source sends the user back to the AI screen, and every other
            // source goes back to ROW_ACTIONS. The playlist name request, draft and error are all
            // cleared, so reopening the selector starts clean.
            PlayerUiAction.ClosePlaylistSelector -> old.copy(
                screen = if (old.playlistSourceItemId == "ai:generated") PlayerScreen.AI else PlayerScreen.ROW_ACTIONS,
                page = 0,
                selectorIndex = 0,
                selectorOffset = 0,
                playlistSourceItemId = null,
                playlistNameRequest = null,
                playlistNameDraft = "",
                playlistMutationError = null,
            )
            is PlayerUiAction.AddToPlaylist -> old
            // A create request always starts from an empty name, while a rename request below is
            // seeded with the playlist's current label.
            PlayerUiAction.RequestNewPlaylist -> old.copy(
                playlistNameRequest = PlaylistNameUiRequest(PlaylistNameOperation.CREATE),
                playlistNameDraft = "",
                playlistMutationError = null,
            )
            is PlayerUiAction.RequestPlaylistRename -> old.copy(
                playlistNameRequest = PlaylistNameUiRequest(
                    operation = PlaylistNameOperation.RENAME,
                    playlistId = action.playlistId,
                ),
                playlistNameDraft = findBrowserItem(old.root, playlistItemId(action.playlistId))?.label ?: "",
                playlistMutationError = null,
            )
            is PlayerUiAction.UpdatePlaylistName -> old.copy(playlistNameDraft = action.value, playlistMutationError = null)
            PlayerUiAction.ConfirmPlaylistName -> old
            PlayerUiAction.CancelPlaylistName -> old.copy(
                playlistNameRequest = null,
                playlistNameDraft = "",
                playlistMutationError = null,
            )
            is PlayerUiAction.RequestPlaylistDelete -> findBrowserItem(old.root, playlistItemId(action.playlistId))
                ?.let {
                    // A delete request is only made when the playlist exists in the browser tree,
                    // and its title comes from that item's label; an unknown id leaves the state
                    // unchanged.
                    old.copy(
                        pendingPlaylistDelete = PlaylistDeleteUiRequest(
                            playlistId = action.playlistId,
                            name = it.label,
                        ),
                        playlistMutationError = null,
                    )
                }
                ?: old
            PlayerUiAction.ConfirmPlaylistDelete -> old
            PlayerUiAction.CancelPlaylistDelete -> old.copy(pendingPlaylistDelete = null, playlistMutationError = null)
            is PlayerUiAction.RemovePlaylistOccurrence,
            is PlayerUiAction.RemoveBookmark,
            PlayerUiAction.MarkBookmark -> old
            PlayerUiAction.OpenSettings, PlayerUiAction.OpenSettingsLongPress, PlayerUiAction.OpenSettingsRecovery -> old
            PlayerUiAction.OpenSafGrantSelector -> safGrantEditor.openSafGrantSelector(old)
            PlayerUiAction.CancelSafGrantSelector -> safGrantEditor.cancelSafGrantSelector(old)
            PlayerUiAction.SaveSafGrantSelector -> safGrantEditor.saveSafGrantSelector(old)
            PlayerUiAction.OpenSafDocumentTree -> old
            is PlayerUiAction.SafGrantPicked -> safGrantEditor.stageSafGrantAddition(old, action.uri, action.grantFlags)
            // A failed picker only sets a status message; the staged grants are not touched.
            PlayerUiAction.SafGrantPickerFailed -> old.copy(status = "Media folder was not added")
            is PlayerUiAction.RequestSafGrantRemoval -> old.copy(
                pendingSafGrantRemoval = old.safGrants.firstOrNull { it.id == action.grantId },
            )
            // The removal works on the grant that RequestSafGrantRemoval stored, which is null
            // when no grant matched the requested id.
            PlayerUiAction.ConfirmSafGrantRemoval -> safGrantEditor.stageSafGrantRemoval(old)
            PlayerUiAction.CancelSafGrantRemoval -> old.copy(pendingSafGrantRemoval = null)
            PlayerUiAction.OpenDataStorageSelector -> openDataStorageSelector(old)
            PlayerUiAction.CancelDataStorageSelector -> cancelDataStorageSelector(old)
            is PlayerUiAction.SelectDataStorage -> selectDataStorage(old, action.storageId)
            PlayerUiAction.ConfirmDataStorageSelection -> confirmDataStorageSelection(old)
            is PlayerUiAction.SetDraftProfile -> setDraftProfile(old, action.profileId)
            PlayerUiAction.SaveSettings, PlayerUiAction.SaveMoreSettings -> old
            // Cancelling settings drops the draft profile, discards the controller's draft through
            // the Cancel command, and lands on MAIN.
            PlayerUiAction.CancelSettings -> {
                draftProfileId = null
                applySettings(old, settingsController.execute(PlayerSettingsCommand.Cancel), PlayerScreen.MAIN)
            }
            // The calibration and screen diagonal screens are both opened from, and cancelled back
            // to, SETTINGS_MORE.
            PlayerUiAction.OpenCalibration -> old.copy(screen = PlayerScreen.CALIBRATION)
            PlayerUiAction.CancelCalibration -> old.copy(screen = PlayerScreen.SETTINGS_MORE)
            PlayerUiAction.OpenScreenDiagonal -> old.copy(screen = PlayerScreen.SCREEN_DIAGONAL)
            PlayerUiAction.CancelScreenDiagonal -> old.copy(screen = PlayerScreen.SETTINGS_MORE)
            // These actions return the state unchanged in this reducer. Because the when is
            // exhaustive, any new PlayerUiAction must be added to some branch before it will
            // compile.
            PlayerUiAction.TogglePlayback, PlayerUiAction.Previous, PlayerUiAction.Next,
            PlayerUiAction.ToggleShuffle, PlayerUiAction.ToggleRepeat, is PlayerUiAction.Seek,
            PlayerUiAction.OpenMoreSettings, PlayerUiAction.CloseMoreSettings,
            is PlayerUiAction.SetDraftTheme, is PlayerUiAction.SetDraftDiagonal,
            is PlayerUiAction.SetDraftLongPress, is PlayerUiAction.SetDraftIgnoreLeadingArticles,
            is PlayerUiAction.SetDraftAutoSearch, is PlayerUiAction.SetDraftDimBacklight,
            is PlayerUiAction.SetDraftReplayGainMode, is PlayerUiAction.SetDraftReplayGainTarget,
            is PlayerUiAction.SetDraftRebuild,
            is PlayerUiAction.AcceptCalibration, is PlayerUiAction.AcceptScreenDiagonal -> old
        }
    }

    /*
     * Holds the player screen's UI state and turns user actions into new immutable PlayerUiState
     * copies, drawing on the PlayerSettingsController, the application data storage and the SAF
     * grant store. Each transition reads the old state and returns a copy. Settings edits live in
     * the settings controller's draft, while draftProfileId records which profile that draft will
     * be saved to. Profile saves run on a single background thread only after the state is marked
     * pending and observers are notified.
     */
    // Leaves the state untouched while a storage migration or a SAF grant removal is pending.
    private fun idleTransition(old: PlayerUiState): PlayerUiState {
        if (old.storageMigrationInProgress || old.pendingSafGrantRemoval != null) return old
        val destination = idleDestination(old.nowPlaying.playing)
        // Cancelling an open draft discards unsaved edits, and clearing draftProfileId stops a
        // later draft save from writing to a stale profile.
        val settingsState = if (settingsController.snapshot().draft != null) {
            draftProfileId = null
            applySettings(old, settingsController.execute(PlayerSettingsCommand.Cancel), destination)
        } else {
            old.copy(screen = destination)
        }
        // No SAF grant removal request carries over to the idle screen.
        return settingsState.copy(
            pendingSafGrantRemoval = null,
        )
    }

    private fun playbackFinished(old: PlayerUiState): PlayerUiState {
        return old.copy(nowPlaying = completedPlayback(old.nowPlaying))
    }

    private fun openSettings(old: PlayerUiState): PlayerUiState {
        draftProfileId = activeProfileId
        val snapshot = settingsController.snapshot()
        if (snapshot.draft != null) {
            // A draft that is already open on a settings draft screen is reused so its unsaved
            // edits survive; a draft left over from any other screen is cancelled before a fresh
            // Open.
            if (old.screen in SETTINGS_DRAFT_SCREENS) return applySettings(old, snapshot, PlayerScreen.SETTINGS)
            settingsController.execute(PlayerSettingsCommand.Cancel)
        }
        // The storage and grant lists are re-read on every open, so the screen reflects the
        // current selection and grants.
        return applySettings(old, settingsController.execute(PlayerSettingsCommand.Open), PlayerScreen.SETTINGS).copy(
            selectedStorageAvailable = selectedStorageAvailable,
            dataStorageLocations = availableDataStorageItems(),
            activeDataStorageId = dataStorageId(dataStorage.selection()),
            activeDataStorageLabel = dataStorage.displayName(),
            dataStorageDraftId = null,
            safGrants = currentSafGrants(),
            pendingSafGrantRemoval = null,
        )
    }

    private fun setDraftProfile(old: PlayerUiState, profileId: Int): PlayerUiState {
        // Out-of-range profiles and re-selecting the current draft profile leave the state
        // unchanged.
        if (profileId !in PlayerStateStore.VALID_PROFILES || (draftProfileId == profileId)) {
            return old
        }
        // Without an open draft there is nothing to load profile values into.
        val draft = settingsController.snapshot().draft ?: return old
        return runCatching {
            // A profile with no stored settings falls back to defaults that keep the draft's data
            // location; only the four profile-level fields are copied into the draft.
            val settings = playerStateStore?.loadSettingsForProfile(profileId, draft.dataLocation)
                ?: PlayerSettings(dataLocation = draft.dataLocation)
            // Assigned only after the load succeeds, so a failed load keeps the previous target
            // profile.
            draftProfileId = profileId
            applySettings(
                old,
                settingsController.execute(
                    PlayerSettingsCommand.SetProfileSettings(
                        colorScheme = settings.colorScheme,
                        longPressStartsPlayback = settings.longPressStartsPlayback,
                        autoSearch = settings.autoSearch,
                        ignoreLeadingArticles = settings.ignoreLeadingArticles,
                    ),
                ),
                PlayerScreen.SETTINGS,
            )
        }.getOrElse { error ->
            old.copy(
                status = "User profile could not be loaded: ${error::class.java.simpleName}",
            )
        }
    }

    private fun openDataStorageSelector(old: PlayerUiState): PlayerUiState {
        val locations = availableDataStorageItems()
        // The draft starts on the current selection, so confirming without a change only closes
        // the selector.
        val selectedId = dataStorageId(dataStorage.selection())
        return old.copy(
            screen = PlayerScreen.DATA_STORAGE,
            dataStorageLocations = locations,
            activeDataStorageId = selectedId,
            activeDataStorageLabel = dataStorage.displayName(),
            dataStorageDraftId = selectedId,
        )
    }

    private fun cancelDataStorageSelector(old: PlayerUiState): PlayerUiState {
        return old.copy(
            screen = PlayerScreen.SETTINGS_MORE,
            dataStorageDraftId = null,
        )
    }

    private fun selectDataStorage(old: PlayerUiState, id: String): PlayerUiState {
        // The id must still be in the listed locations; otherwise the draft keeps its previous
        // value and a message is shown.
        val target = old.dataStorageLocations.firstOrNull { it.id == id }
        return if (target == null) {
            old.copy(status = "Selected storage is no longer available")
        } else {
            old.copy(dataStorageDraftId = id)
        }
    }

    private fun confirmDataStorageSelection(old: PlayerUiState): PlayerUiState {
        // No move is started while the active storage is unavailable.
        if (!selectedStorageAvailable) {
            return old.copy(status = "Active external storage is unavailable")
        }
        val target = old.dataStorageLocations.firstOrNull { it.id == old.dataStorageDraftId }
        if (target == null) return old.copy(status = "Select a storage location")
        val selection = target.toApplicationDataSelection()
        // Choosing the current selection returns to SETTINGS_MORE without migrating.
        if (selection == this.dataStorage.selection()) return cancelDataStorageSelector(old)
        migrateStorage(selection)
        // Setting storageMigrationInProgress makes idleTransition return the state unchanged until
        // the flag is cleared.
        return old.copy(
            status = "Moving application data\u2026",
            storageMigrationInProgress = true,
        )
    }

    private fun currentSafGrants(): List<SafGrantUiItem> {
        // Any failure while listing grants yields an empty list instead of an error.
        return runCatching {
            safGrantStore.list().map { SafGrantUiItem(it.uri, it.label) }
        }.getOrDefault(emptyList())
    }

    private fun startSettingsSave(more: Boolean) {
        val snapshot = settingsController.snapshot()
        // The more flag picks moreDraft or draft; when that draft is absent there is nothing to
        // save.
        val settings = (if (more) snapshot.moreDraft else snapshot.draft) ?: return
        // The elvis operator binds to the else branch only: "more" saves always go to the active
        // profile, while draft saves need draftProfileId and return when it is null.
        val saveProfileId = if (more) activeProfileId else draftProfileId ?: return
        val store = playerStateStore
        if (store == null) {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // Fields are captured on the calling thread before the handoff, so the worker works from
        // one consistent snapshot even if they change later.
        val projection = libraryProjection
        val selectedItem = retainedTracks
        val currentBrowserRoot = libraryRoot
        val currentState = state
        // The pending flag is set and observers are told before the task is queued, so the UI
        // shows the save in progress first.
        settingsSaveInProgress = true
        state = state.copy(settingsSaveInProgress = true)
        notifyObservers()
        profileWorkers.execute {
            startSettingsSave(
                controller = this,
                more = more,
                store = store,
                profileId = saveProfileId,
                draft = settings,
                previousSettings = snapshot,
                fallbackProjection = projection,
                beforeProjection = currentState,
                fallbackRoot = currentBrowserRoot,
                contentModes = selectedItem,
            )
        }
    }

    /*
     * Saves player settings and moves application data between storage roots, then folds each outcome
     * into the UI state through updateState. A settings save does its store work inside runCatching,
     * then in one updateState step drops results whose store is no longer current, clears the
     * in-progress flag, and applies either the saved settings alone or a newly selected profile's
     * library projection. A storage move runs on the worker executor in a fixed order: stop playback,
     * close the store, stop the indexer, move the data, restart the indexer on the new root, reopen
     * the store and rebase settings. The identity of playerStateStore is the shared marker that both
     * paths use to tell whether their session is still current.
     */
    /**
     * Runs in one of two modes. If more is true, it only persists the draft settings and
     * keeps the current projection. If it is false, it commits a profile selection and reloads that
     * profile's library data. The store passed in carries all the work, and its identity
     * decides whether the result still applies.
     */
    private fun startSettingsSave(
        controller: RiffPlayerUiController,
        more: Boolean,
        store: PlayerStateStore,
        profileId: Int,
        draft: PlayerSettings,
        previousSettings: PlayerSettingsSnapshot,
        fallbackProjection: PlayerLibraryProjection,
        beforeProjection: PlayerUiState,
        fallbackRoot: BrowserItem,
        contentModes: List<BrowserItem>,
    ) {

        // Any failed check or store error becomes a Failure, which is reported later as a status
        // message instead of being thrown.
        val save: Result<Pair<PlayerLibraryProjection, PlayerUiState>> =

            runCatching {
                // Outgoing playback is flushed only before a profile switch; if the flush fails, the
                // save stops before anything is written.
                if (!more && !PlayerPlaybackBridge.flushForContextChange()) {
                    throw IllegalStateException("Unable to save outgoing playback")
                }
                // Fails if the controller closed or a data move swapped or nulled the store after
                // this save began.
                check(!controller.azClosed && controller.playerStateStore === store) { "Settings session ended" }
                check(controller.settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
                    "Settings are unavailable"
                }
                // Checks both the cached flag and the live root, so a root lost since the last
                // update still blocks the save.
                check(controller.selectedStorageAvailable && controller.dataStorage.selectedRootAvailable()) {
                    "Selected external storage is unavailable"
                }
                // On the settings-only path, the existing projection and pre-save state pass through
                // unchanged.
                if (more) {
                    controller.persistMoreSettings(store, profileId, draft, previousSettings.committed)
                    fallbackProjection to beforeProjection
                } else {
                    store.commitProfileSelection(profileId, draft)
                    // Waits for the write to finish so that the loads below read the newly committed
                    // profile.
                    store.awaitSaved()
                    val nextProjection =
                        PlayerLibraryProjection(
                            store.loadContentMode(profileId),
                            store.loadAudiobookOverrides(profileId).toMap(),
                        )
                    // Keeps the already-built tree when the projection is unchanged; otherwise it
                    // starts from an empty root in the new content mode.
                    val nextRoot =
                        if (nextProjection == fallbackProjection) {
                            fallbackRoot
                        } else {
                            CuetreeBrowserTree.emptyRoot(nextProjection.contentMode)
                        }
                    val nextUiRoot =
                        projectPlaylists(
                            nextRoot,
                            store.listPlaylists(profileId),
                            contentModes,
                            nextRoot.ignoreLeadingArticles,
                            nextProjection.contentMode.toUi(),
                        )
                    nextProjection to
                        beforeProjection.copy(
                            root = nextUiRoot,
                            reactions = store.loadReactions(profileId).mapValues { (_, reaction) -> reaction.toUi() },
                            audiobookSpeed = store.loadAudiobookSpeed(profileId),
                            aiSelection = store.loadAiSelection(profileId).toUi(),
                        )
                }
            }

        // Runs even after a failure, so the in-progress flag is always cleared for the current
        // store.
        controller.updateState { current ->
            if (controller.playerStateStore !== store) {
                // A result from a replaced store is dropped so it cannot overwrite the newer
                // session's state.
                return@updateState current
            }
            controller.settingsSaveInProgress = false
            val saveFinished = current.copy(settingsSaveInProgress = false)
            save.fold(
                onSuccess = { (projection, projectedState) ->
                    val committed = controller.settingsController.completePersistedSave(draft, more)
                    if (!more) {
                        // Profile-level fields change only on the profile path, because the
                        // settings-only path keeps the same profile and library.
                        controller.commandEpoch += 1
                        controller.activeProfileId = profileId
                        controller.draftProfileId = null
                        controller.libraryProjection = projection
                        controller.libraryRoot = projectedState.root
                    }
                    if (
                        more &&
                        (draft.replayGainMode != previousSettings.committed.replayGainMode ||
                            draft.replayGainTarget != previousSettings.committed.replayGainTarget)
                    ) {
                        // Replay gain goes to playback only on the settings-only path, and only when
                        // the mode or target actually changed.
                        controller.playbackConnection.setReplayGainSettings(
                            draft.replayGainMode,
                            draft.replayGainTarget,
                        )
                    }
                    val targetScreen =
                        if (
                            more &&
                            committed.draft != null &&
                            controller.settingsAccessPolicy().access == SettingsAccess.ALLOWED
                        ) {
                            // Stays on settings only if a draft is still pending and settings remain
                            // allowed; otherwise it returns to the main screen.
                            PlayerScreen.SETTINGS
                        } else {
                            PlayerScreen.MAIN
                        }
                    val committedState =
                        if (more) {
                            saveFinished
                        } else {
                            // Copies the reloaded root, reactions, content mode, overrides, speed
                            // and AI selection into the state.
                            saveFinished.copy(
                                root = projectedState.root,
                                reactions = projectedState.reactions,
                                contentMode = projection.contentMode.toUi(),
                                audiobookOverrides =
                                    projection.audiobookOverrides.mapValues { (_, contract) -> contract.toUi() },
                                audiobookSpeed = projectedState.audiobookSpeed,
                                aiSelection = projectedState.aiSelection,
                            )
                        }
                    val rebuildStatus = controller.submitRebuild(previousSettings.pendingRebuild)
                    val nextState =
                        controller
                            .applySettings(
                                committedState,
                                committed,
                                targetScreen,
                            ).copy(
                                page = 0,
                                selectorIndex = 0,
                                selectorOffset = 0,
                                status = rebuildStatus ?: if (more) "More settings saved" else "Settings saved",
                            )
                    if (!more) {
                        // When the library client does not accept the projection directly, the
                        // playlist root is applied and a full reload is requested.
                        if (!controller.libraryClient.activateProjection(projection)) {
                            controller.updatePlaylistProjection(
                                projectedState.root,
                            ) { latest, projectedRoot -> latest.copy(root = projectedRoot) }
                            controller.libraryClient.requestReload()
                        }
                        // Playback re-reads library classification after any profile switch.
                        controller.playbackConnection.refreshLibraryClassification()
                    }
                    nextState
                },
                onFailure = { throwable ->
                    saveFinished.copy(status = "Settings save failed: ${throwable.message ?: throwable.javaClass.simpleName}")
                },
            )
        }
    }

    /**
     * Writes the draft for the profile and blocks until it is stored, so the caller's checks and
     * state update come after a durable save.
     */
    private fun persistMoreSettings(
        store: PlayerStateStore,
        profileId: Int,
        draft: PlayerSettings,
        previousCommitted: PlayerSettings,
    ) {
        store.saveSettings(draft, profileId)
        store.awaitSaved()
    }
    /**
     * Every step runs on the workers executor, and each check aborts the move at that point.
     * activeLibraryMigration records whether the indexer is stopped and must be pointed back at the
     * old root on failure.
     */
    private fun migrateStorage(selection: ApplicationDataSelection) {
        workers.execute {
            var activeLibraryMigration = false
            try {
                // Playback must stop before any data moves; if it does not, the move aborts while
                // everything is still untouched.
                check(playbackConnection.quiesceForStorageChange()) {
                    "Player playback did not stop before the data move"
                }
                check(settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
                    "Settings became unavailable before storage commit"
                }
                // The store is closed before the move, and nulling the field makes any concurrent settings
                // save fail its session check.
                PlayerProcessStore.closeForRootChange()
                playerStateStore = null
                activeLibraryMigration = libraryClient.quiesceForStorageMigration()
                // Settings access is checked again below because it may have changed while the indexer was
                // stopping.
                check(activeLibraryMigration) { "Indexer did not stop before the data move" }
                check(settingsAccessPolicy().access == SettingsAccess.ALLOWED) {
                    "Settings became unavailable before storage commit"
                }
                // The move must produce a directory; otherwise the catch block restores the indexer.
                val layout = dataStorage.migrateTo(selection)
                check(layout.isDirectory) { "Check failed." }
                // The indexer runs its full pipeline on the new root only if a persisted read
                // grant exists.
                check(
                    libraryClient.activateStorageRootAfterMigration(
                        location = selection.location.name,
                        portableVolumeId = selection.portableVolumeId,
                        requestFullPipeline = safGrantStore.hasPersistedReadGrant(),
                    ),
                ) {
                    "Indexer did not activate the moved data"
                }
                // The indexer now serves the moved data, so a later failure must not point it back.
                activeLibraryMigration = false
                // The store reopens at the moved location; requireNotNull aborts into recovery if it could
                // not be opened.
                val store = PlayerProcessStore.open(context, bookmarkMinSpacingSeconds)
                playerStateStore = store
                requireNotNull(store)
                // Settings are rebased onto the new data location before the UI is rebuilt.
                val committed = settingsController.execute(
                    PlayerSettingsCommand.RebaseDataLocation(selection.location.toPlayer()),
                )
                reloadAudiobookPreferences(store)
                activeQueue = playerStateStore?.loadActiveQueue()
                // Marked available only after the store, preferences and queue have loaded from the new
                // root.
                selectedStorageAvailable = true
                if (libraryClientEnabled) libraryClient.requestReload()
                playbackConnection.activateReadyQueue()
                // The library tree is reset to an empty root and refilled by the reload requested above.
                updateState { current ->
                    libraryRoot = CuetreeBrowserTree.emptyRoot(libraryProjection.contentMode)
                    applySettings(
                        current,
                        committed,
                        PlayerScreen.SETTINGS_MORE,
                    ).copy(
                        root = projectPlaylistRoot(),
                        dataStorageLocations = availableDataStorageItems(),
                        activeDataStorageId = dataStorageId(selection),
                        activeDataStorageLabel = dataStorage.displayName(selection),
                        reactions = store.loadReactions().mapValues { (_, reaction) -> reaction.toUi() },
                        contentMode = libraryProjection.contentMode.toUi(),
                        audiobookOverrides =
                            libraryProjection.audiobookOverrides.mapValues { (_, contract) -> contract.toUi() },
                        audiobookSpeed = store.loadAudiobookSpeed(activeProfileId),
                        aiSelection = store.loadAiSelection(activeProfileId).toUi(),
                        selectedStorageAvailable = true,
                        storageMigrationInProgress = false,
                        dataStorageDraftId = null,
                        status = "Application data moved to ${dataStorage.displayName(selection)}",
                    )
                }
            } catch (throwable: Throwable) {
                // When the indexer was stopped for the move, point it back at the current root first.
                val recovered =
                    !activeLibraryMigration ||
                        runCatching {
                            // Restores the indexer to whatever root the storage reports as current now; if this
                            // throws, recovered is false.
                            val currentSelection = dataStorage.selection()
                            libraryClient.activateStorageRootAfterMigration(
                                location = currentSelection.location.name,
                                portableVolumeId = currentSelection.portableVolumeId,
                                requestFullPipeline = false,
                            )
                        }.getOrDefault(false)
                // The store is reopened only if the indexer was never stopped or was restored; otherwise
                // it stays null.
                val store = if (recovered) openPlayerStateStoreOrNull() else null
                playerStateStore = store
                activeQueue = store?.loadActiveQueue()
                if (recovered && libraryClientEnabled) libraryClient.requestReload()
                // A failure always returns to the data storage screen and clears the move flag.
                updateState { current ->
                    current.copy(
                        screen = PlayerScreen.DATA_STORAGE,
                        selectedStorageAvailable = dataStorage.selectedRootAvailable(),
                        storageMigrationInProgress = false,
                        dataStorageLocations = availableDataStorageItems(),
                        activeDataStorageId = dataStorageId(dataStorage.selection()),
                        activeDataStorageLabel = dataStorage.displayName(),
                        status = "Data move failed: ${throwable.message ?: throwable.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Internal storage always comes first. Portable roots follow; if listing them throws, only the
     * internal entry is returned.
     */
    private fun availableDataStorageItems(): List<DataStorageUiItem> {
        val eligible = runCatching { dataStorage.eligiblePortableRoots() }.getOrDefault(emptyList())
        // Names are counted case-insensitively. For example, roots named "USB" and "usb" both count 2,
        // so each is shown with its volume id appended.
        val duplicateCounts = eligible.groupingBy { it.displayName.lowercase() }.eachCount()
        return listOf(DataStorageUiItem("internal", "Internal storage")) +
            eligible.map { root ->
                val count = duplicateCounts[root.displayName.lowercase()]
                val display =
                    if (count != 1) {
                        "${root.displayName} · ${root.volumeId}"
                    } else {
                        root.displayName
                    }
                DataStorageUiItem(
                    id = "portable:${root.volumeId}",
                    label = display,
                    portableVolumeId = root.volumeId,
                )
            }
    }

    /*
     * Keeps the player UI state on the main thread and turns library models from the cuetree client
     * into installed browse trees. The heavy steps (playlist projection, navigation order requests and
     * repair of navigation memory) run on one daemon worker thread over snapshots taken on the main
     * thread. Each result is posted back and applied only if everything the worker read is unchanged;
     * otherwise the work is started again against the current state. A reload token and future
     * cancellation make sure only the newest library activation installs. Observers are notified after
     * every state replacement.
     */
    /**
     * For example, a portable volume id "X" gives "portable:X", and a null volume id gives
     * "internal".
     */
    private fun dataStorageId(selection: ApplicationDataSelection): String =
        selection.portableVolumeId?.let { "portable:$it" } ?: "internal"

    /**
     * With a portable volume id this maps to the SD location carrying that id; without one it maps
     * to HU.
     */
    private fun DataStorageUiItem.toApplicationDataSelection(): ApplicationDataSelection =
        portableVolumeId?.let { ApplicationDataSelection(ApplicationDataLocation.SD, it) }
            ?: ApplicationDataSelection(ApplicationDataLocation.HU)

    /**
     * Wires the client to this controller: emitted models go to activateLibraryModel, and
     * messages, availability and notices are folded into state through updateState.
     */
    private fun newLibraryClient(): PlayerCuetreeClient =
        PlayerCuetreeClient(
        context = context,
        onLibrary = this::activateLibraryModel,
        onUnavailable = { message ->
            updateState { it.copy(status = message) }
        },
        onIndexerStatus = { message -> indexerStatus.offer(message) },
        onLoadingChanged = { loading ->
            updateState { it.copy(libraryLoading = loading) }
        },
        excludedGenreIds = uiConfig.excludedGenreIds(),
        projection = { libraryProjection },
        onSafListingBug = { notice ->
            updateState { it.copy(safListingBugWarning = notice) }
        },
    )
    /**
     * The whole body runs on the main thread, so the checks below see a consistent state. A model
     * built for another projection triggers a new reload instead of being installed.
     */
    fun activateLibraryModel(model: PlayerLibraryModel) {
        main.post {
            if (azClosed) return@post
            if (model.projection != libraryProjection) {
                // The model was built for another projection; ask for a fresh one.
                libraryClient.requestReload()
                return@post
            }
            val oldGeneration = state.libraryGeneration
            // Stale generations are ignored. With generation 7 installed, a model of generation 6
            // is dropped while another generation 7 is accepted. When nothing is installed yet
            // (null), any model is accepted.
            if (oldGeneration != null && model.generation < oldGeneration) return@post
            // Fast path: the same root object under the same name policy and profile needs no
            // reprojection. The current state.root is kept, and null orders make
            // installLibraryModel refresh only the diagnostics.
            if (installedBrowseSource === model.root &&
                installedBrowseNamePolicy == state.settings.ignoreLeadingArticles &&
                installedBrowseProfile == activeProfileId
            ) {
                // Cancelling the pending reload and bumping the token stops an in-flight worker
                // from overwriting this install.
                libraryReloadFuture?.cancel(true)
                libraryReloadToken += 1
                installLibraryModel(model, projectedRoot = state.root, orders = null)
                return@post
            }
            val requestedProfile = activeProfileId
            val old = state
            // toMap copies give the worker stable maps. They also let the main-thread check below
            // detect navigation changes made meanwhile.
            val oldRootMemory = navigation.roots.toMap()
            val oldContainerMemory = navigation.containers.toMap()
            val namePolicy = old.settings.ignoreLeadingArticles
            // A failing store read yields an empty list. The snapshot is used on the worker only
            // when the store is null.
            val playlistSnapshot = runCatching { playerStateStore?.listPlaylists().orEmpty() }
                .getOrDefault(emptyList())
            libraryReloadFuture?.cancel(true)
            // The token is captured so the posted result can tell whether a newer reload or
            // install has happened since.
            val reloadToken = ++libraryReloadToken
            libraryReloadFuture = workers.submit {
                try {
                    // Drop stored collections whose titles the model no longer retains.
                    model.retainsTitle?.let { playerStateStore?.pruneExpiredCollections(model.mediaIds, it) }
                    val latestPlaylists = playerStateStore?.listPlaylists() ?: playlistSnapshot
                    // Builds the browse tree by applying the name policy to the model root,
                    // merging playlists and retained tracks, and using the mature policy derived
                    // from the projection's content mode.
                    val projectedRoot = projectPlaylists(
                        libraryRoot = model.root.withBrowseNamePolicy(namePolicy),
                        playlists = latestPlaylists,
                        tracks = model.retainedTracks,
                        ignoreLeadingArticles = namePolicy,
                        contentMode = model.projection.contentMode.toUi(),
                    )
                    // Works out, from the remembered root and container memory, which navigation
                    // orders must be recomputed against the new tree.
                    val requests = navigationOrderRequests(
                        old = old,
                        projectedRoot = projectedRoot,
                        roots = oldRootMemory,
                        containers = oldContainerMemory,
                    )
                    val orders = AzReloadOrders(requests)
                    // Repairs a copy of the old navigation memory, mapped from the old root onto
                    // the new library. The live navigation stays untouched until install.
                    val rememberedHierarchy = PlayerNavigationState(
                        rootSnapshots = oldRootMemory,
                        containerSnapshots = oldContainerMemory,
                    ).repairedCopy(
                        oldRoot = old.root,
                        newRoot = projectedRoot,
                        orders = orders,
                    )
                    main.post {
                        // A token mismatch means a newer reload or a fast-path install has already
                        // run.
                        if (azClosed || reloadToken != libraryReloadToken) return@post
                        if (model.projection != libraryProjection) {
                            libraryClient.requestReload()
                            return@post
                        }
                        // Install only if nothing the worker read has changed
                        // meanwhile; otherwise start the activation over.
                        if (state.root === old.root &&
                            activeProfileId == requestedProfile &&
                            state.settings.ignoreLeadingArticles == namePolicy &&
                            state.browserPath == old.browserPath &&
                            state.azSteps == old.azSteps &&
                            state.azDraftSteps == old.azDraftSteps &&
                            navigation.roots == oldRootMemory &&
                            navigation.containers == oldContainerMemory
                        ) {
                            // If the install throws, the error is logged instead of being thrown
                            // out of the main-thread post.
                            runCatching {
                                installLibraryModel(model, projectedRoot, orders, rememberedHierarchy)
                            }.onFailure { error ->
                                Log.w("RiffPlayerUi", "Library activation rejected; retaining previous view", error)
                            }
                        } else {
                            // Something changed while the worker ran, so the same model is
                            // activated again against the current state. This posts a fresh
                            // activation.
                            activateLibraryModel(model)
                        }
                    }
                } catch (_: CancellationException) {
                    // Cancelled by a newer reload.
                }
            }
        }
    }

    /**
     * When orders are given (slow path), activateLibrary builds a full new state with the prepared
     * navigation. On the fast path only the playback diagnostics for the current track and queue
     * are recomputed. Both paths set sortedAlphabetically from whether AI features are present.
     */
    private fun installLibraryModel(
        model: PlayerLibraryModel,
        projectedRoot: BrowserItem,
        orders: AzReloadOrders?,
        preparedNavigation: PlayerNavigationState? = null,
    ) {
        val next = if (orders != null) {
            // Orders come with the navigation memory prepared alongside them.
            activateLibrary(state, model, projectedRoot, orders, requireNotNull(preparedNavigation))
        } else {
            state.copy(
                playbackDiagnostics = playbackDiagnosticsFor(
                    state.nowPlaying.mediaId,
                    state.queueMediaIds,
                    model.aiFeaturesByMediaId,
                    model.pteByMediaId,
                    model.replayGainByMediaId,
                    model.topInferredGenreByMediaId,
                ),
            )
        }.copy(
            aiDataAvailable = model.aiFeaturesByMediaId.isNotEmpty(),
        )
        // Computed before the fields below are overwritten, because it compares against the
        // previously installed generation and tracks reference.
        val playbackChanged = state.libraryGeneration != model.generation ||
            tracks !== model.tracks
        // Also evaluated against the old feature map and augmentation generation, before they are
        // replaced a few lines down.
        val augmentationChanged = aiFeaturesByMediaId != model.aiFeaturesByMediaId ||
            aiAugmentationGeneration != model.augmentationGeneration
        mediaAliases = model.mediaAliases
        aiFeaturesByMediaId = model.aiFeaturesByMediaId
        aiPteByMediaId = model.pteByMediaId
        replayGainByMediaId = model.replayGainByMediaId
        topInferredGenreByMediaId = model.topInferredGenreByMediaId
        aiAugmentationGeneration = model.augmentationGeneration
        audiobookMediaIds = model.audiobookMediaIds
        effectiveBookMediaIds = model.effectiveBookMediaIds
        tocChaptersByBindingId = model.tocChaptersByBindingId
        // When the model carries no separate playback catalog, the model itself serves as the
        // catalog.
        currentPlaybackCatalog = (model.playbackCatalog ?: model)
        tracks = model.tracks
        retainedTracks = model.retainedTracks
        libraryRoot = projectedRoot
        // Only the slow path passes prepared memory. The fast path keeps the existing navigation
        // memory.
        preparedNavigation?.let(navigation::replaceMemory)
        // Recording the install signature lets a later model with the same root, profile and
        // policy take the fast path.
        installedBrowseSource = model.root
        installedBrowseProfile = activeProfileId
        installedBrowseNamePolicy = state.settings.ignoreLeadingArticles
        navigation.rememberHierarchy(next)
        state = next
        notifyObservers()
        StartupTrace.mark("browser_ready", "generation=${model.generation} tracks=${model.tracks.size}")
        // The PTE availability rebuild is scheduled on every install. The heatmap is rebuilt only
        // under the change check below.
        scheduleAiPteAvailabilityRebuild()
        if (augmentationChanged || playbackChanged) {
            // Rebuild the heatmap only when the features or the library changed.
            scheduleAiHeatmapRebuild()
        }
    }

    /**
     * Applies an already projected playlist tree with the same snapshot-and-verify pattern as
     * activation. When mutationProfile no longer matches the active profile, the pending-mutation
     * flag is cleared and nothing is applied.
     */
    private fun updatePlaylistProjection(
        projected: BrowserItem,
        mutationProfile: Int? = null,
        transform: (PlayerUiState, BrowserItem) -> PlayerUiState,
    ) {
        main.post {
            if (azClosed) return@post
            if (mutationProfile != null && activeProfileId != mutationProfile) {
                state = state.copy(playlistMutationInProgress = false)
                notifyObservers()
                return@post
            }
            val old = state
            val oldProfile = activeProfileId
            val oldRootMemory = navigation.roots.toMap()
            val oldContainerMemory = navigation.containers.toMap()
            val namePolicy = old.settings.ignoreLeadingArticles
            workers.execute {
                try {
                    // The name policy is re-applied only when the projection was built under a
                    // different one.
                    val normalizedProjection = if (projected.ignoreLeadingArticles == namePolicy) {
                        projected
                    } else {
                        projected.withBrowseNamePolicy(namePolicy)
                    }
                    val requests = navigationOrderRequests(
                        old = old,
                        projectedRoot = normalizedProjection,
                        roots = oldRootMemory,
                        containers = oldContainerMemory,
                    )
                    val orders = AzReloadOrders(requests)
                    main.post {
                        if (azClosed) return@post
                        // Apply only if the inputs the worker saw are still current.
                        if (state.root === old.root &&
                            activeProfileId == oldProfile &&
                            state.settings.ignoreLeadingArticles == namePolicy
                        ) {
                            // If only the navigation memory changed, the same projection is
                            // retried. If the root, profile or policy changed, a fresh projection
                            // is built from current state.
                            if (navigation.roots == oldRootMemory &&
                                navigation.containers == oldContainerMemory
                            ) {
                                // Unlike activation, this repairs the live navigation memory in
                                // place, because no other main-thread work can run between the
                                // check and the repair.
                                navigation.repairNavigationMemory(
                                    oldRoot = old.root,
                                    newRoot = normalizedProjection,
                                    orders = orders,
                                )
                                libraryRoot = normalizedProjection
                                // The transform gets the current state rather than the snapshot,
                                // so main-thread changes made while the worker ran are kept.
                                val next = transform(state, normalizedProjection)
                                navigation.rememberHierarchy(next)
                                state = next
                                notifyObservers()
                                return@post
                            }
                            updatePlaylistProjection(projected, mutationProfile, transform)
                            return@post
                        }
                        // Reprojects from the current root, because the projection the worker used
                        // was built on an outdated tree.
                        updatePlaylistProjection(projectPlaylistRoot(), mutationProfile, transform)
                    }
                } catch (_: CancellationException) {
                    // Cancelled by a newer playlist projection.
                }
            }
        }
    }

    /*
     * Turns library reloads, settings snapshots and stored playlists into new PlayerUiState copies,
     * and passes database rebuild requests to the library client. AI selection saves are queued per
     * store, profile and command epoch. One background worker writes them and keeps draining the queue
     * until it is empty, so callers never wait on the store. When a library is activated after a
     * reload, the browser path is trimmed to the deepest container that still exists and the selector
     * is re-anchored there. Settings and playlist projection read the active and draft profile ids
     * held here.
     */
    /**
     * Does nothing when no store is set. Otherwise it queues the selection and submits a drain
     * only if none is already scheduled.
     */
    private fun scheduleAiSelectionPersistence(profileId: Int, selection: AiSelectionUiState) {
        val store = playerStateStore ?: return
        val key = ProfileCommandContext(store, profileId, commandEpoch)
        val shouldDrain = synchronized(aiSelectionPersistenceGate) {
            pendingAiSelections[key] = selection.toStored()
            if (aiSelectionPersistenceScheduled) {
                false
            } else {
                aiSelectionPersistenceScheduled = true
                true
            }
        }
        if (!shouldDrain) {
            return
        }
        // If execute throws, the flag is reset so a later call can submit again. The queued entry
        // stays in the map for that later drain.
        runCatching {
            profileWorkers.execute(::drainAiSelectionPersistence)
        }.onFailure {
            synchronized(aiSelectionPersistenceGate) {
                aiSelectionPersistenceScheduled = false
            }
        }
    }

    /**
     * Takes one entry at a time under the gate and writes it outside the gate, so callers
     * scheduling new selections never wait on the store.
     */
    private fun drainAiSelectionPersistence() {
        while (true) {
            val next = synchronized(aiSelectionPersistenceGate) {
                val entry = pendingAiSelections.entries.firstOrNull()
                if (entry == null) {
                    // The flag is cleared under the same lock as the empty check. A selection
                    // added right after this sees the flag false and submits a fresh drain, so no
                    // entry is stranded.
                    aiSelectionPersistenceScheduled = false
                    null
                } else {
                    pendingAiSelections.remove(entry.key)
                    entry.key to entry.value
                }
            } ?: return
            runCatching {
                next.first.store.saveAiSelection(next.first.profileId, next.second)
            }.onFailure { error ->
                Log.w("RiffAiSelection", "profile_selection_save_failed type=${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Returns null when nothing was requested; otherwise it returns a status message for either
     * outcome.
     */
    private fun submitRebuild(rebuild: Set<PlayerDatabaseRebuild>): String? {
        if (rebuild.isEmpty()) {
            return null
        }
        // The client takes the requested rebuilds as a bitmask.
        val mode = rebuild
            .fold(0) { accumulated, request ->
                accumulated or if (request == PlayerDatabaseRebuild.AU) 1 else 2
            }
        return if (libraryClient.requestDatabaseRebuild(mode)) {
            buildString {
                // Names are sorted so the message does not depend on set iteration order.
                append(rebuild.sortedBy { it.name }.joinToString("+") { it.name })
                append(" database rebuild requested")
            }
        } else {
            "Database rebuild request failed"
        }
    }

    private fun activateLibrary(
        old: PlayerUiState,
        model: PlayerLibraryModel,
        projectedRoot: BrowserItem,
        orders: AzReloadOrders,
        preparedNavigation: PlayerNavigationState,
    ): PlayerUiState {
        // A model older than the one already shown is ignored and the state is returned unchanged.
        if (old.libraryGeneration != null && model.generation < old.libraryGeneration) {
            return old
        }
        var anchorPath = old.browserPath
        // For example, the path [a, b, c] becomes [a, b] when c no longer exists in the new root.
        while (anchorPath.isNotEmpty() && pathNode(projectedRoot, anchorPath) == null) {
            anchorPath = anchorPath.dropLast(1)
        }
        val oldNode = pathNode(old.root, anchorPath)
        val newNode = pathNode(projectedRoot, anchorPath)
        val exactPath = anchorPath == old.browserPath
        // The old A–Z steps are kept only when the full path survived; otherwise the prepared
        // steps for the surviving container are used.
        val preparedAzSteps = if (exactPath) {
            old.azSteps
        } else {
            preparedNavigation.containers[anchorPath]?.azSteps ?: emptyList()
        }
        val oldOrder = orders.order(oldNode?.children ?: emptyList(), preparedAzSteps)
        val newOrder = orders.order(newNode?.children ?: emptyList(), preparedAzSteps)
        // With an empty old order, lastIndex is -1 and is coerced to 0, so the range is 0..0 and
        // the index becomes 0.
        val selectedIndex = old.selectorIndex.coerceIn(0, oldOrder.lastIndex.coerceAtLeast(0))
        // On an exact path the anchor is the item under the selector. On a trimmed path it is the
        // old path element just below the anchor, which is the container the user was inside.
        val anchorKey = if (anchorPath == old.browserPath) {
            oldOrder.getOrNull(selectedIndex)
        } else {
            old.browserPath.getOrNull(anchorPath.size)
        }
        val anchorIndex = reloadAnchorIndex(oldOrder, newOrder, anchorKey)
        val anchoredContainer = anchorPath.isNotEmpty() && newNode != null
        val screen = libraryReloadDestination(
            if (exactPath || old.screen != PlayerScreen.AZ_SEARCH) old.screen else PlayerScreen.HIERARCHY,
            anchoredContainer,
            old.playlistSourceItemId == "ai:generated",
        )
        val selectedPath = if (anchoredContainer) anchorPath else emptyList()
        val hierarchyRoot = if (anchoredContainer) old.hierarchyRoot else null
        // The page size is coerced to at least 1 so the division never fails. For example,
        // anchorIndex 23 with pageSize 10 gives page 2, and the selector index is 23.
        val selectorPage = if (anchoredContainer) anchorIndex / old.pageSize.coerceAtLeast(1) else 0
        val selectedSlot = if (anchoredContainer) anchorIndex else 0
        // The scroll offset survives only in the same container, and only while the anchor item is
        // still listed.
        val selectorOffset = if (exactPath && newOrder.contains(anchorKey)) old.selectorOffset else 0
        val focusedId = if (anchoredContainer) newOrder.getOrNull(anchorIndex) else null
        val replacement = old.copy(
            screen = screen,
            root = projectedRoot,
            browserPath = selectedPath,
            hierarchyRoot = hierarchyRoot,
            focusedItemId = focusedId,
            page = selectorPage,
            selectorOffset = selectorOffset,
            selectorIndex = selectedSlot,
            azSteps = if (anchoredContainer) preparedAzSteps else emptyList(),
            azDraftSteps = if (anchoredContainer && exactPath) old.azDraftSteps else null,
            libraryGeneration = model.generation,
            libraryPlayableTrackCount = model.tracks.size,
            contentMode = model.projection.contentMode.toUi(),
            audiobookOverrides = model.projection.audiobookOverrides.mapValues { it.value.toUi() },
            status = "Cuetree ${model.generation.toULong()} · ${model.tracks.size} playable tracks",
        )
        // Diagnostics are computed from the replacement's now-playing item and queue against the
        // new model's maps.
        val withDiagnostics = replacement.copy(
            playbackDiagnostics = playbackDiagnosticsFor(
                replacement.nowPlaying.mediaId,
                replacement.queueMediaIds,
                model.aiFeaturesByMediaId,
                model.pteByMediaId,
                model.replayGainByMediaId,
                model.topInferredGenreByMediaId,
            ),
        )
        // The checkpoint's chosen binding overrides the track's own binding, so artwork and
        // chapters follow the source actually playing.
        val checkpointChoice = activeQueue?.checkpoint?.chosenBindingId
        val activeItem = withDiagnostics.nowPlaying.mediaId?.let(model.tracksByMediaId::get)
            ?.let { item ->
                item.copy(
                    sourceBindingId = checkpointChoice ?: item.sourceBindingId,
                )
            }
        // When nothing is playing, or the media id is missing from the new model, the now-playing
        // card is left as it was.
        if (activeItem == null) {
            return withDiagnostics
        }
        val activeArtwork = artworkForProjection(
            withDiagnostics.nowPlaying.mediaId,
            withDiagnostics.nowPlaying.artwork,
            activeItem.mediaId,
            activeItem.sourceBindingId,
        )
        // Chapters are keyed by source binding; a binding with no chapters gives an empty list.
        val activeChapters = model.lookup(requireNotNull(activeItem.mediaId))
            .chapters[activeItem.sourceBindingId]
            ?: emptyList()
        // Without a checkpoint the position is 0, so the chapter label is taken at the start.
        val playbackPosition = activeQueue?.checkpoint?.positionMs ?: 0L
        return withDiagnostics.copy(
            nowPlaying = withDiagnostics.nowPlaying.copy(
                title = activeItem.label,
                artist = activeItem.artist,
                album = activeItem.album,
                chapter = currentChapterLabel(activeChapters, playbackPosition, null),
                artwork = activeArtwork,
                aiReactionEligible = activeItem.aiReactionEligible,
            ),
        )
    }

    private fun applySettings(
        old: PlayerUiState,
        snapshot: PlayerSettingsSnapshot,
        previousScreen: PlayerScreen,
    ): PlayerUiState {
        // Recovery authorization is revoked once no draft is open and the user did not come from a
        // draft screen.
        if (snapshot.draft == null && previousScreen !in SETTINGS_DRAFT_SCREENS) {
            settingsRecoveryAuthorized = false
        }
        val access = settingsAccessPolicy().access
        val visibleEntry = settingsAccessPolicy().entry
        val playlistMutations = settingsAccessPolicy().playlistMutationsAllowed
        val committedUi = snapshot.committed.toUiState(activeProfileId)
        // The draft is shown for draftProfileId when one is set.
        val draftUi = snapshot.draft?.toUiState(draftProfileId ?: activeProfileId)
        // pendingRebuild is copied into a linked set, keeping the snapshot's order. It is attached
        // only when a more-draft exists.
        val moreUi = snapshot.moreDraft?.toUiState(activeProfileId)?.copy(
            pendingRebuild = snapshot.pendingRebuild.mapTo(linkedSetOf()) { it.toUi() },
        )
        return old.copy(
            screen = previousScreen,
            settings = committedUi,
            settingsDraft = draftUi,
            moreSettingsDraft = moreUi,
            settingsAccess = access,
            settingsEntry = visibleEntry,
            playlistMutationsAllowed = playlistMutations,
        )
    }

    /**
     * libraryRoot and libraryProjection are lateinit, so calling this before both are assigned
     * throws.
     */
    private fun projectPlaylistRoot(profile: Int = activeProfileId): BrowserItem {
        val root = libraryRoot
        // A failed playlist read falls back to an empty playlist list.
        val playlists = runCatching {
            // Without a store the playlist list is empty.
            playerStateStore?.listPlaylists(profile) ?: emptyList()
        }.getOrDefault(emptyList())
        return projectPlaylists(
            root,
            playlists,
            retainedTracks,
            libraryRoot.ignoreLeadingArticles,
            libraryProjection.contentMode.toUi(),
        )
    }

    /*
     * Keeps a PlayerUiState and answers bookmark, AI queue and AI playlist requests by taking what it
     * needs from that state on the calling thread, doing store and generation work on an executor, and
     * handing results back through the main Handler or the command helpers. Bookmark marking checks
     * the live playback pointer against the active queue snapshot before writing. AI queue generation
     * flushes outgoing playback, then turns the candidates into a stored queue. The AI playlist
     * selector path uses a request token to drop superseded results, and the playlist mutation flag
     * keeps mutations from overlapping.
     */
// Bookmark, AI queue and AI playlist selector work runs on worker threads and hands
// the resulting state changes back to the controller.
    /**
     * Returns false while another playlist mutation is running. Otherwise it sets the flag and
     * clears any old playlistStatus before observers are notified, so the busy state is visible
     * before work starts. The caller must clear the flag later.
     */
    private fun beginPlaylistMutation(): Boolean {
        if (state.playlistMutationInProgress) return false
        state = state.copy(playlistMutationInProgress = true, playlistMutationError = null)
        notifyObservers()
        return true
    }

    private fun beginPlaylistWrite(): Boolean {
        if (!beginPlaylistMutation()) return false
        playlistWriteProfile = activeProfileId
        return true
    }

    /**
     * Each guard returns silently, so a bookmark is written only when the pointer's queue revision
     * matches the active snapshot and it refers to a known occurrence.
     */
    private fun markBookmark() {
        val policy = bookmarkPolicy
        if (!policy.allowed || !state.bookmarkMarkAllowed) return
        val queue = activeQueue?.takeIf { it.bookTitleContext } ?: return
        val pointer = playbackConnection.currentState() ?: return
        if (pointer.queueRevisionId != queue.revisionId || pointer.mediaId == null) return
        // Both the occurrence id and the media id must match, so a reused occurrence id that now
        // holds a different track is rejected.
        val occurrence = queue.occurrences.firstOrNull { it.occurrenceId == pointer.occurrenceId && it.mediaId == pointer.mediaId }
            ?: return
        val title = pointer.title
        val activeStore = playerStateStore ?: return
        // The store keeps book positions in microseconds.
        val offset = Math.multiplyExact(pointer.positionMs.coerceAtLeast(0L), 1_000L)
        // A zero or negative duration becomes null instead of a microsecond value.
        val duration = pointer.durationMs.takeIf { it > 0L }?.let { Math.multiplyExact(it, 1_000L) }
        if (!activeStore.canMarkBook(queue, occurrence.ordinal, occurrence.mediaId, offset, duration)) return
        if (bookmarkWriteInProgress) return
        bookmarkWriteInProgress = true
        notifyObservers()
        workers.execute {
            runCatching {
                // awaitSaved makes success mean the write is persisted, not only queued.
                val playlist = activeStore.markBook(queue, occurrence.ordinal, offset, title, duration)
                activeStore.awaitSaved()
                playlist
            }
                .onSuccess {
                    // Only the main thread resets the flag and the active queue, so these fields
                    // are not written from the worker.
                    main.post {
                        bookmarkWriteInProgress = false
                        activeQueue = activeStore.loadActiveQueue()
                        recordedBookDurations.clear()
                        notifyObservers()
                    }
                    // The playlist projection is rebuilt with a "Bookmark saved" status after the
                    // write.
                    updatePlaylistProjection(projectPlaylistRoot()) { old, root ->
                        old.copy(root = root, status = "Bookmark saved")
                    }
                }
                .onFailure { failure ->
                    main.post { bookmarkWriteInProgress = false }
                    // Falls back to a fixed text when the exception carries no message.
                    updateState { it.copy(status = failure.message ?: "Bookmark could not be saved") }
                }
        }
    }
    /**
     * "New Playlist" with a null id always comes first. A missing store or a failing listPlaylists
     * leaves only that entry; otherwise the MUSIC playlists follow in store order.
     */
    private fun musicPlaylistChoices(): List<PlaylistSelectorUiItem> =
        listOf(PlaylistSelectorUiItem(null, "New Playlist")) +
            runCatching { playerStateStore?.listPlaylists().orEmpty() }.getOrDefault(emptyList())
                .filter { it.kind == PlaylistKind.MUSIC }
                .map { PlaylistSelectorUiItem(it.playlistId, it.name) }

    /**
     * The "ai:generated" id selects the pending AI draft. Any other id is looked up in the browser
     * tree, and playlist items, unknown ids and a null id all give an empty list.
     */
    private fun sourceMediaIds(sourceItemId: String?): List<MediaId> =
        if (sourceItemId == "ai:generated") {
            pendingAiQueue.orEmpty().map { it.mediaId }
        } else {
            sourceItemId?.let { findBrowserItem(state.root, it) }
                ?.takeIf { it.kind != BrowserKind.PLAYLIST }
                ?.let { materializedHierarchyTracks(it).mediaIdsInOrder() }
                .orEmpty()
        }

    private fun persistAiQueue() {
        val store = playerStateStore
        if (store == null) {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // The command context, selection, bands and candidate input are captured before dispatch,
        // so later state changes do not reach the running job.
        val context = captureCommand(store)
        val aiSelection = state.aiSelection
        // PTE bands are sent only while aiPteAvailable is set; otherwise an empty set is passed.
        val pteBands = aiSelection.pteBands.takeIf { state.aiPteAvailable } ?: emptySet()
        val candidateInput = currentAiSelectionInput(state)
        profileWorkers.execute {
            runCatching {
                generateAiQueue(
                    candidateInput,
                    store.loadAiPlaybackHistory(context.profileId),
                    aiSelection,
                    pteBands,
                    aiSelectionModel,
                )
            }.onSuccess { queue ->
                if (queue.isEmpty()) {
                    completeCommand(context) { it.copy(status = "No eligible tracks for AI queue") }
                } else {
                    runCatching {
                        // A failed flush throws IllegalStateException inside the inner runCatching
                        // and is reported through asPlayerStateFailure.
                        check(PlayerPlaybackBridge.flushForContextChange()) { "Unable to save outgoing playback" }
                        // queue.first() cannot throw here because the empty case was handled
                        // above.
                        store.materializeQueue(
                            queue.map { it.mediaId },
                            PlaybackQueueKind.AI,
                            true,
                            true,
                            0,
                            chosenBindingId = queue.first().sourceBindingId,
                            profileId = context.profileId,
                            requireCurrentProfile = true,
                        )
                    }.onSuccess { snapshot ->
                        completeQueueCommand(
                            context,
                            snapshot,
                            "AI",
                            prepareQueuePresentation(candidateInput.root, candidateInput.tracks, snapshot),
                        )
                    }.onFailure { error ->
                        completeCommand(context) { it.copy(status = error.asPlayerStateFailure()) }
                    }
                }
            }.onFailure { error ->
                completeCommand(context) {
                    // When the error has no message, its class simple name is shown instead.
                    it.copy(status = "AI queue failed: ${error.message ?: error.javaClass.simpleName}")
                }
            }
        }
    }

    private fun prepareAiPlaylistSelector() {
        val store = playerStateStore ?: return
        val context = captureCommand(store)
        val aiSelection = state.aiSelection
        val pteBands = aiSelection.pteBands.takeIf { state.aiPteAvailable } ?: emptySet()
        val candidateInput = currentAiSelectionInput(state)
        // The token is bumped before the mutation check, so a call that returns at the mutation
        // check still makes any earlier in-flight result stale.
        aiRequestToken += 1L
        val requestToken = aiRequestToken
        if (!beginPlaylistMutation()) return
        workers.execute {
            runCatching {
                generateAiQueue(
                    candidateInput,
                    store.loadAiPlaybackHistory(context.profileId),
                    aiSelection,
                    pteBands,
                    aiSelectionModel,
                )
            }.onSuccess { queue ->
                // Results of a superseded request are dropped, but the mutation flag is released.
                if (requestToken != aiRequestToken) {
                    updateState { it.copy(playlistMutationInProgress = false) }
                    return@onSuccess
                }
                // An empty result clears the mutation flag and reports the empty result, but only
                // for the current request.
                if (queue.isEmpty()) {
                    completeCommand(context) {
                        // Checked again because the completion lambda runs later than the outer
                        // check, and a newer request may have started in between.
                        if (requestToken != aiRequestToken) {
                            it.copy(playlistMutationInProgress = false)
                        } else {
                            it.copy(
                                playlistMutationInProgress = false,
                                status = "No eligible tracks for AI queue",
                            )
                        }
                    }
                } else {
                    completeCommand(context) {
                        if (requestToken != aiRequestToken) return@completeCommand it.copy(playlistMutationInProgress = false)
                        // The draft is stored only for the current request; choosing a playlist
                        // later reads it back through the "ai:generated" source id.
                        pendingAiQueue = queue
                        it.copy(
                            screen = PlayerScreen.PLAYLIST_SELECTOR,
                            page = 0,
                            selectorIndex = 0,
                            selectorOffset = 0,
                            playlistSourceItemId = "ai:generated",
                            playlistSelectorChoices = musicPlaylistChoices(),
                            playlistMutationInProgress = false,
                            status = "Generated ${queue.size}-track AI playlist draft",
                        )
                    }
                }
            }.onFailure { error ->
                main.post {
                    // A failure is reported only when both the request token and the captured
                    // command are still current; otherwise it is dropped.
                    if (requestToken == aiRequestToken && commandIsCurrent(context)) {
                        playlistActions.playlistMutationFailed(error)
                    } else if (requestToken != aiRequestToken) {
                        updateStateOnMain { it.copy(playlistMutationInProgress = false) }
                    }
                }
            }
        }
    }

    /*
     * Runs the player's queue, reaction and AI actions off the main thread and posts their results
     * back to it. Reactions and AI computations go to the `workers` pool. Queue materialization goes
     * to the single `profileWorkers` thread. Results come back through the `main` handler, where
     * request tokens and captured commands reject stale outcomes before `state` changes. Each action
     * snapshots the fields it needs before handing off, so background code works on fixed inputs while
     * the controller keeps changing.
     */
    /**
     * The maps and sets are copied so a background job keeps the values from the moment it was
     * scheduled.
     */
    private fun currentAiSelectionInput(
        snapshot: PlayerUiState,
    ): AiSelectionCandidateInput =
        AiSelectionCandidateInput(
            tracks = tracks,
            root = snapshot.root,
            reactions = snapshot.reactions.toMap(),
            featuresByMediaId = aiFeaturesByMediaId.toMap(),
            pteByMediaId = aiPteByMediaId.toMap(),
            audiobookMediaIds = audiobookMediaIds.toSet(),
            effectiveBookMediaIds = effectiveBookMediaIds.toSet(),
            mediaAliases = mediaAliases.toMap(),
        )

    private fun scheduleAiPteAvailabilityRebuild() {
        val token = aiPteAvailabilityRequestToken + 1L
        aiPteAvailabilityRequestToken = token
        val input = currentAiSelectionInput(state)
        workers.execute {
            // Any exception during the check yields `false`, so a failure shows as "unavailable"
            // rather than surfacing an error.
            val analyzed = runCatching {
                AiQueueGenerator.isPteAvailable(
                    candidates = buildAiQueueCandidates(
                        input = input,
                        history = AiPlaybackHistorySnapshot(0L, emptyList()),
                    ),
                    config = aiSelectionModel,
                )
            }.getOrDefault(false)
            main.post {
                // Results of superseded requests are dropped.
                if (token == aiPteAvailabilityRequestToken) {
                    updateState { it.copy(aiPteAvailable = analyzed) }
                }
            }
        }
    }
    private fun scheduleAiHeatmapRebuild() {
        val token = aiHeatmapRequestToken + 1L
        aiHeatmapRequestToken = token
        // With augmentation off or no features, there is nothing to plot, so the existing heatmap
        // is cleared without starting a worker.
        if (aiAugmentationGeneration == null || aiFeaturesByMediaId.isEmpty()) {
            updateState { snapshot ->
                if (token == aiHeatmapRequestToken) {
                    snapshot.copy(aiHeatmap = null)
                } else {
                    snapshot
                }
            }
            return
        }
        // Catalog facts are preferred. The fallback derives facts from `tracks` and skips items
        // that have no media id.
        val playableFacts = state.root.catalog?.trackFacts()
            ?: tracks.mapNotNull { item ->
                item.mediaId?.let { mediaId ->
                    BrowserTrackFact(
                        mediaId = mediaId,
                        playable = item.playable,
                        reactionKey = item.reactionKey,
                        sourceBindingId = item.sourceBindingId,
                    )
                }
            }
        // Root, reactions, selection and features are captured before the handoff so the build
        // uses one consistent view.
        val root = state.root
        val reactions = state.reactions
        val selection = state.aiSelection
        val features = aiFeaturesByMediaId
        workers.execute {
            val effectiveBanned = effectiveAiBannedMediaIds(root, reactions)
            val candidates = playableFacts.mapNotNull { fact ->
                val mediaId = fact.mediaId
                // Audiobook and book entries never appear in the heatmap. Banned tracks stay in,
                // with `explicitBan` marking them.
                if (mediaId == null ||
                    mediaId in audiobookMediaIds ||
                    mediaId in effectiveBookMediaIds
                ) {
                    null
                } else {
                    AiQueueCandidate(
                        mediaId = mediaId,
                        sourceBindingId = fact.sourceBindingId,
                        playable = fact.playable,
                        effectivelyBanned = mediaId in effectiveBanned,
                    )
                }
            }
            // The arousal ceiling and valence preference come from the selection captured at
            // request time, which the install check below compares against the current one.
            val heatmap = AiHeatmapBuilder.build(
                candidates = candidates,
                featuresByMediaId = features,
                valenceCells = heatmapValenceCells,
                arousalCells = heatmapArousalCells,
                selectionArousal = selection.arousal,
                selectionValence = selection.valence,
            )
            main.post {
                if (shouldInstallAiHeatmapResult(
                        requestToken = token,
                        currentToken = aiHeatmapRequestToken,
                        builtSelection = selection,
                        currentSelection = state.aiSelection,
                    )
                ) {
                    // The result is installed directly rather than through `updateState`, after
                    // `navigation` records the new hierarchy.
                    val snapshot = state.copy(aiHeatmap = heatmap)
                    navigation.rememberHierarchy(snapshot)
                    state = snapshot
                    notifyObservers()
                } else if (token == aiHeatmapRequestToken) {
                    // The selection changed while building; build again for the current one.
                    scheduleAiHeatmapRebuild()
                }
            }
        }
    }
    private fun persistBookmarkQueue(selected: BrowserItem) {
        // Only playable bookmark rows that carry a mark id continue. Otherwise the method returns
        // without reporting anything.
        val bookmarkMarkId = selected.bookmarkMarkId
        if (!selected.playable || bookmarkMarkId == null) return
        val store = playerStateStore ?: return
        val command = captureCommand(store)
        val playlistId = selected.playlistId ?: return
        val sourceTracks = retainedTracks
        val root = state.root
        // The playback filter is remembered and observers are notified right away, before the
        // queue exists.
        state = navigation.rememberPlaybackFilter(state, rowActionsReturn)
        notifyObservers()
        profileWorkers.execute {
            runCatching {
                val profileId = command.profileId
                // `first` throws if the BOOK playlist or the mark is gone. `runCatching` turns
                // that into the command's failure status.
                val playlist = store.listPlaylists(profileId)
                    .first { it.playlistId == playlistId && it.kind == PlaylistKind.BOOK }
                val mark = playlist.marks.first { it.markId == bookmarkMarkId }
                // The row's own binding wins. Otherwise the first playable retained track matching
                // the occurrence at `mark.ordinal` supplies it, and an out-of-range ordinal throws
                // into the failure path.
                val sourceBindingId = selected.sourceBindingId ?: sourceTracks
                    .firstOrNull { item ->
                        item.mediaId == playlist.occurrences[mark.ordinal].mediaId && item.playable
                    }
                    ?.sourceBindingId
                val mediaIds = playlist.occurrences.map { it.mediaId }
                // Outgoing playback must be saved before the queue is replaced. If the flush
                // fails, `check` throws and the command completes with a failure.
                check(PlayerPlaybackBridge.flushForContextChange()) { "Unable to save outgoing playback" }
                // The position is converted from microseconds: 90_500_000 µs becomes 90_500 ms.
                // The context name drops the prefix, so "Bookmarks for Dune" becomes "Dune". Known
                // bindings are the indices 0 to n-1.
                store.materializeQueue(
                    mediaIds = mediaIds,
                    kind = PlaybackQueueKind.PERMANENT_PLAYLIST,
                    playWhenReady = true,
                    temporary = false,
                    initialOrdinal = mark.ordinal,
                    initialPositionMs = mark.positionUs / 1_000L,
                    chosenBindingId = sourceBindingId,
                    contextKey = "bookmarks:$playlistId",
                    bookTitleContext = true,
                    bookTitleName = playlist.name.removePrefix("Bookmarks for "),
                    bookTitleMembers = mediaIds,
                    bookQueueOrdinals = mediaIds.indices.toList(),
                    audiobook = true,
                    profileId = profileId,
                    requireCurrentProfile = true,
                )
            }
                .onSuccess { queue ->
                    completeQueueCommand(
                        command,
                        queue,
                        selected.label,
                        prepareQueuePresentation(root, sourceTracks, queue),
                    )
                }
                .onFailure { error ->
                    completeCommand(command) {
                        it.copy(status = error.asPlayerStateFailure())
                    }
                }
        }
    }

    private fun persistManualQueue(itemId: String) {
        val snapshot = state
        val node = snapshot.currentNode()
        val selected = rowById(node.children, itemId) ?: return
        // Bookmark rows take their own path, which rebuilds the queue from the stored bookmark
        // playlist.
        if (selected.bookmarks) {
            persistBookmarkQueue(selected)
            return
        }
        // A missing store is reported to the UI here, unlike the bookmark path, which returns
        // silently.
        val store = playerStateStore ?: run {
            updateState {
                it.copy(status = "Player state is unavailable")
            }
            return
        }
        val command = captureCommand(store)
        Log.i("RiffQueue", "manual_play_accepted profile=${command.profileId} item=$itemId")
        val sourceTracks = tracks
        // The filter is recorded before any background work, the same as in the bookmark path.
        state = navigation.rememberPlaybackFilter(state, rowActionsReturn)
        notifyObservers()
        profileWorkers.execute {
            runCatching {
                // `return@execute` leaves the task body itself, so neither `onSuccess` nor
                // `onFailure` runs and no completion is posted for `command`.
                val projection = contextualPlayProjection(node, itemId)
                    ?: return@execute
                val mediaIds = projection.tracks.mediaIdsInOrder()
                Log.i("RiffQueue", "manual_play_prepared count=${mediaIds.size}")
                if (mediaIds.isEmpty()) return@execute
                // A playlist row names the queue after itself, a permanent playlist uses the
                // node's label, and anything else is "Manual".
                val label = if (projection.selected.kind == BrowserKind.PLAYLIST) {
                    projection.selected.label
                } else if (projection.permanentPlaylist) {
                    node.label
                } else {
                    "Manual"
                }
                // All three conditions must hold. The presentation then uses the projection's full
                // source tracks instead of only the projected ones.
                val albumBook = projection.albumContext &&
                    projection.audiobook &&
                    snapshot.contentMode == ContentMode.AUDIOBOOK
                val queue = materializeManualQueue(
                    store = store,
                    profileId = command.profileId,
                    projection = projection,
                    root = snapshot.root,
                    contentMode = snapshot.contentMode,
                )
                Log.i("RiffQueue", "manual_play_ready revision=${queue.revisionId} count=${queue.occurrences.size}")
                val presentationTracks = if (albumBook) projection.sourceTracks else projection.tracks
                // `sourceTracks` is the `tracks` value captured when the play was accepted, not
                // the value at completion.
                val presentation = prepareQueuePresentation(snapshot.root, sourceTracks, queue, presentationTracks)
                Triple(queue, label, presentation)
            }
                .onSuccess { prepared ->
                    val (queue, label, presentation) = prepared
                    completeQueueCommand(command, queue, label, presentation)
                }
                .onFailure { error ->
                    Log.w("RiffQueue", "manual_play_failed type=${error.javaClass.simpleName}")
                    completeCommand(command) {
                        it.copy(status = error.asPlayerStateFailure())
                    }
                }
        }
    }

    private fun persistReaction(
        objectKey: String,
        requested: Preference?,
        toggleBan: Boolean,
    ) {
        val store = playerStateStore ?: run {
            updateState {
                it.copy(status = "Reaction storage is unavailable")
            }
            return
        }
        val command = captureCommand(store)
        // Reactions use the shared pool, so they can run alongside a queue write on
        // `profileWorkers`. A changed reaction map rebuilds the heatmap in updateStateOnMain.
        workers.execute {
            storeReaction(store, objectKey, requested, toggleBan, command)
        }
    }
    /*
     * Keeps the player UI state and sends profile-scoped persistence work (reactions, audiobook speed,
     * content mode, audiobook overrides) to one background worker thread. Each operation captures the
     * current store and profile before queueing the work, calls the store on the worker, then posts
     * back to the main looper. There the result is dropped if the controller closed or the store or
     * profile changed; otherwise the state is updated and observers are notified. Failures become a
     * status message instead of being thrown.
     */
    private fun persistReactionUnavailable(it: PlayerUiState): PlayerUiState {
        return it.copy(status = "Player state is unavailable")
    }

    /**
     * Calls updateReaction on the calling thread and wraps the outcome in a Result, so a thrown
     * error becomes a status message through completeCommand instead of escaping.
     */
    private fun storeReaction(store: PlayerStateStore, key: String, reaction: Preference?, toggleBan: Boolean, command: ProfileCommandContext<PlayerStateStore>) {
        try {
            Result.success(store.updateReaction(key, reaction?.toStored(), toggleBan, command.profileId))
        } catch (error: Throwable) {
            Result.failure(error)
        }.onSuccess { result ->
            completeCommand(command) { current ->
                val reactions = current.reactions.toMutableMap()
                // An empty reaction is dropped instead of being kept as an entry.
                if (result == StoredReaction()) {
                    reactions.remove(key)
                } else {
                    reactions[key] = result.toUi()
                }
                current.copy(reactions = reactions)
            }
        }.onFailure { error ->
            completeCommand(command) { it.copy(status = error.asPlayerStateFailure()) }
        }
    }

    private fun changeAudiobookSpeed(reset: Boolean) {
        val current = state
        // Speed changes apply only to book playback that has a media id while storage is
        // available; otherwise the call returns with no status change.
        if (!current.nowPlaying.effectiveBook || current.nowPlaying.mediaId == null || !selectedStorageAvailable) return
        val store = playerStateStore
        if (store == null) {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        // Captured now so the worker changes the profile that was active when the request was
        // made.
        val profileId = activeProfileId
        profileWorkers.execute {
            val result = Result.runCatching {
                // Checked again on the worker because a close or store swap can happen between
                // queueing and running; a failed check becomes a failure rather than a write.
                check(!azClosed && playerStateStore === store) { "Speed session ended" }
                check(selectedStorageAvailable && dataStorage.selectedRootAvailable()) { "Selected external storage is unavailable" }
                // A reset writes NORMAL without reading; otherwise the stored speed is loaded and
                // advanced with next().
                val updated = if (reset) AudiobookSpeed.NORMAL else store.loadAudiobookSpeed(profileId).next()
                store.saveAudiobookSpeed(profileId, updated)
                updated
            }
            main.post {
                // Ignore results that arrive after the store or profile has changed.
                if (azClosed || playerStateStore !== store || activeProfileId != profileId) return@post
                result.onSuccess { speed ->
                    state = state.copy(audiobookSpeed = speed)
                    notifyObservers()
                    // Runs after the state update so that playback rereads parameters that already
                    // show the new speed.
                    PlayerPlaybackBridge.requestAudiobookParametersRefresh()
                }.onFailure { error ->
                    state = state.copy(status = "Speed update failed: ${error.message ?: error.javaClass.simpleName}")
                    notifyObservers()
                }
            }
        }
    }

    private fun persistContentMode() {
        val store = playerStateStore ?: run {
            updateState { it.copy(status = "Player state is unavailable") }
            return
        }
        val command = captureCommand(store)
        val profileId = command.profileId
        profileWorkers.execute {
            Result.runCatching {
                // Toggles the mode: a stored MUSIC becomes AUDIOBOOK, and any other value,
                // AUDIOBOOK included, becomes MUSIC.
                val next = if (store.loadContentMode(profileId) == StoredContentMode.MUSIC) StoredContentMode.AUDIOBOOK else StoredContentMode.MUSIC
                store.setContentMode(next, profileId)
                next
            }.onSuccess { mode ->
                main.post {
                    if (!commandIsCurrent(command)) return@post
                    libraryProjection = libraryProjection.copy(contentMode = mode)
                    // When the client does not take the new projection, the UI resets to an empty
                    // root for the new mode on the MAIN screen with no path or focus, and a reload
                    // is requested.
                    if (!libraryClient.activateProjection(libraryProjection)) {
                        libraryRoot = CuetreeBrowserTree.emptyRoot(mode)
                        state = state.copy(screen = PlayerScreen.MAIN, root = projectPlaylistRoot(), browserPath = emptyList(), focusedItemId = null, contentMode = mode.toUi(), audiobookOverrides = libraryProjection.audiobookOverrides.mapValues { it.value.toUi() })
                        notifyObservers()
                        libraryClient.requestReload()
                    }
                    // Runs whether or not the projection was activated.
                    playbackConnection.refreshLibraryClassification()
                }
            }.onFailure { error -> completeCommand(command) { it.copy(status = error.asPlayerStateFailure()) } }
        }
    }

    /**
     * Returns false when there is no eligible album, folder or track or nothing would change;
     * returns true once a commit is queued or reported as unavailable.
     */
    private fun commitRowActionsAudiobookDraft(exitAction: PlayerUiAction): Boolean {
        val item = state.actionsItemId
            ?.let { findBrowserItem(state.root, it) }
            ?.takeIf { it.kind == BrowserKind.ALBUM || it.kind == BrowserKind.FOLDER || it.kind == BrowserKind.TRACK }
            ?: return false
        // A missing draft and a missing override both count as AUTO, so going from AUTO to AUTO is
        // a no-op unless member tracks need clearing.
        val desired = state.audiobookChoiceDraft ?: AudiobookChoice.AUTO
        val previous = state.audiobookOverrides[item.reactionKey] ?: AudiobookChoice.AUTO
        // Only albums clear the overrides of their member tracks.
        val memberKeys = if (item.kind == BrowserKind.ALBUM) {
            item.children.asSequence().filter { it.kind == BrowserKind.TRACK }.map(BrowserItem::reactionKey).toSet()
        } else {
            emptySet()
        }
        // An unchanged album choice still commits if any member track has its own override. For
        // example, an album on AUTO with one overridden track commits, which removes that track's
        // override.
        val cleansInherited = memberKeys.any { it in state.audiobookOverrides }
        if (desired == previous && !cleansInherited) return false
        val store = playerStateStore ?: run {
            state = state.copy(status = "Player state is unavailable")
            notifyObservers()
            return true
        }
        val command = captureCommand(store)
        // The new override map is built from this snapshot, not from whatever projection is
        // current when the worker finishes.
        val projection = libraryProjection
        val key = item.reactionKey
        // Set before the work is queued; both the success and failure paths clear it.
        state = state.copy(audiobookCommitInProgress = true)
        notifyObservers()
        profileWorkers.execute {
            Result.runCatching {
                // awaitSaved blocks the worker until the write is saved, so success is reported
                // only after that.
                store.commitAudiobookOverride(key, desired.toStored(), memberKeys, command.profileId).also { store.awaitSaved() }
            }.onSuccess {
                val overrides = projection.audiobookOverrides.toMutableMap()
                memberKeys.forEach(overrides::remove)
                // Stores the desired choice under the item's key, or removes the key when the
                // choice has no stored form.
                desired.toStored()?.let { overrides[key] = it } ?: overrides.remove(key)
                val updatedOverrides = overrides.toMap()
                main.post {
                    if (!commandIsCurrent(command)) return@post
                    libraryProjection = projection.copy(audiobookOverrides = updatedOverrides)
                    // The status shows the choice name lowercased with its first letter
                    // capitalized, so a choice named AUTO reads "Audiobook setting: Auto".
                    state = state.copy(audiobookOverrides = updatedOverrides.mapValues { (_, choice) -> choice.toUi() }, audiobookCommitInProgress = false, status = "Audiobook setting: ${desired.name.lowercase().replaceFirstChar(Char::uppercase)}").also(navigation::rememberHierarchy)
                    notifyObservers()
                    libraryClient.requestReload()
                    playbackConnection.refreshLibraryClassification()
                    // The exit action is dispatched only after a successful, current commit; a
                    // failure leaves the caller where it was.
                    dispatch(exitAction)
                }
            }.onFailure { error -> completeCommand(command) { it.copy(audiobookCommitInProgress = false, status = error.asPlayerStateFailure()) } }
        }
        // Returns before the worker finishes; completion arrives later through the posted
        // callback.
        return true
    }

    /*
     * Turns playback engine reports and queue snapshots into the immutable PlayerUiState the UI reads,
     * and forwards transport actions to the playback connection. Store reads and writes run on the
     * worker executor, while results that change state are posted back through the main-looper
     * handler. Before acting, those posted callbacks check the closed flag and that the store
     * reference is unchanged, so late results are dropped. Per-media lookup maps (AI features, PTE,
     * replay gain, inferred genre, book ids, TOC chapters) feed the diagnostics and now-playing
     * fields. Each book duration is recorded at most once per revision, occurrence and duration.
     */
    /**
     * True for actions that end the row-actions mode: closing it explicitly, starting playback, or
     * opening the playlist selector.
     */
    private fun PlayerUiAction.leavesRowActions(): Boolean =
        this == PlayerUiAction.CloseRowActions ||
            this is PlayerUiAction.Play ||
            this is PlayerUiAction.OpenPlaylistSelector

    /**
     * Both values are read for activeProfileId, so the profile id must already be set when this
     * runs.
     */
    private fun reloadAudiobookPreferences(store: PlayerStateStore) {
        libraryProjection = PlayerLibraryProjection(
            contentMode = store.loadContentMode(activeProfileId),
            audiobookOverrides = store.loadAudiobookOverrides(activeProfileId).toMap(),
        )
    }

    /**
     * Actions not listed here fall through and do nothing; a Seek is dropped when the current
     * now-playing item cannot seek.
     */
    private fun dispatchPlaybackAction(action: PlayerUiAction) {
        when {
            action == PlayerUiAction.Previous -> playbackConnection.previous()
            action == PlayerUiAction.Next -> playbackConnection.next()
            action == PlayerUiAction.TogglePlayback -> playbackConnection.togglePlayback()
            action == PlayerUiAction.ToggleRepeat -> playbackConnection.toggleRepeat()
            action == PlayerUiAction.ToggleShuffle -> playbackConnection.toggleShuffle()
            action is PlayerUiAction.Seek -> if (state.nowPlaying.canSeek) playbackConnection.seek(action.fraction)
        }
    }

    /**
     * Handles three cases. If the engine lost its queue, this drops the projected queue. If the
     * engine is bound to a revision not yet loaded, this loads that revision. Otherwise it
     * projects the engine state onto nowPlaying and the queue fields. The first two cases return
     * early and may call this again later from the main thread.
     */
    internal fun applyPlaybackEngineState(engine: PlaybackEngineState) {
        val currentQueue = activeQueue
        // The engine reports no queue revision without an error: drop the queue projection once the
        // store holds no active queue and the engine still reports none.
        if (engine.queueRevisionId == null && currentQueue != null && engine.error == null) {
            // With no store, the absence of an active queue cannot be confirmed, so the projection
            // is left as it is.
            val store = playerStateStore ?: return
            workers.execute {
                // The store still holds an active queue, so the engine's missing revision is not
                // treated as the queue ending.
                if (store.loadActiveQueue() != null) return@execute
                main.post {
                    if (azClosed || playerStateStore !== store) return@post
                    val stillCurrent = activeQueue
                    // Clears the queue only if it is the same revision captured earlier and the
                    // engine still reports none. The call that follows then reaches the projection
                    // branch with a null queue.
                    if (stillCurrent?.revisionId == currentQueue.revisionId &&
                        playbackConnection.currentState()?.queueRevisionId == null
                    ) {
                        activeQueue = null
                        applyPlaybackEngineState(engine)
                    }
                }
            }
            return
        }
        val boundRevisionId = engine.queueRevisionId
        // The engine is bound to a revision the UI lacks. The store's active queue is used only if
        // its revisionId matches. The engine's latest state is then re-applied, but only if it is
        // still on that revision; any other revision is ignored.
        if (boundRevisionId != null && currentQueue?.revisionId != boundRevisionId) {
            workers.execute {
                val restored = playerStateStore?.loadActiveQueue()
                    ?.takeIf { it.revisionId == boundRevisionId }
                if (restored != null) {
                    main.post {
                        activeQueue = restored
                        playbackConnection.currentState()
                            ?.takeIf { it.queueRevisionId == boundRevisionId }
                            ?.let(::applyPlaybackEngineState)
                    }
                }
            }
            return
        }
        val occurrences = currentQueue?.occurrences.orEmpty()
        // Order follows the shuffle setting. For example, occurrences with ordinals 0, 1, 2 and
        // shuffleOrdinals 2, 0, 1 come out as 1, 2, 0 when shuffle is on.
        val playerOrder = if (engine.shuffle) {
            occurrences.sortedBy { it.shuffleOrdinal }
        } else {
            occurrences.sortedBy { it.ordinal }
        }
        val mediaIds = playerOrder.map { it.mediaId }
        // Set to -1 when the engine's occurrence is not in the projected queue, including when
        // there is no queue.
        val playerIndex = playerOrder.indexOfFirst { it.occurrenceId == engine.occurrenceId }
        val engineMediaId = engine.mediaId
        val item = if (engineMediaId == null) {
            null
        } else {
            // Looks the item up in the selected catalog when there is one, otherwise in the loaded
            // track list. The engine's chosen binding replaces the item's own binding.
            val selectedCatalog = state.root.catalog
            val base = if (selectedCatalog == null) {
                tracks.firstOrNull { it.mediaId == engineMediaId }
            } else {
                selectedCatalog.track(engineMediaId)
            }
            base?.copy(sourceBindingId = engine.chosenBindingId ?: base.sourceBindingId)
        }
        val durationMs = engine.durationMs.coerceAtLeast(0L)
        // A zero duration makes the upper bound Long.MAX_VALUE, so only negative positions are
        // clamped. With duration 4000 ms, a position of 5000 becomes 4000 (fraction 1.0), and -20
        // becomes 0.
        val positionMs = engine.positionMs.coerceIn(0L, durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        val fraction = if (durationMs > 0L) (positionMs.toDouble() / durationMs).toFloat() else 0f
        // Engine artwork comes first; otherwise artwork is derived from the previous and the new
        // media id and binding.
        val artwork = engine.artwork ?: artworkForProjection(
            state.nowPlaying.mediaId,
            state.nowPlaying.artwork,
            engine.mediaId,
            engine.chosenBindingId,
        )

        // Saves the engine's position, flags and binding as the queue's checkpoint; stays null
        // when no queue is projected.
        activeQueue = currentQueue?.copy(
            checkpoint = PlaybackCheckpoint(
                occurrenceId = engine.occurrenceId,
                positionMs = positionMs,
                playWhenReady = engine.playWhenReady,
                repeat = engine.repeat,
                shuffle = engine.shuffle,
                chosenBindingId = engine.chosenBindingId,
            ),
        )
        val snapshot = currentQueue
        val playerOccurrenceNumber = snapshot
            ?.occurrences
            ?.firstOrNull { it.occurrenceId == engine.occurrenceId }
            ?.ordinal
        // Book durations are recorded only in book-title context, with a known duration, and when
        // the engine occurrence is found in the snapshot.
        if (snapshot?.bookTitleContext == true &&
            durationMs > 0L &&
            playerOccurrenceNumber != null &&
            engine.mediaId != null
        ) {
            val occurrence = snapshot.occurrences[playerOccurrenceNumber]
            // The recorded occurrence must hold the media the engine is playing, and its triple
            // must be new.
            if (occurrence.mediaId == engine.mediaId &&
                recordedBookDurations.add(Triple(snapshot.revisionId, occurrence.occurrenceId, durationMs))
            ) {
                workers.execute {
                    runCatching {
                        playerStateStore?.let { store ->
                            store.recordBookDuration(snapshot, playerOccurrenceNumber, durationMs * 1_000L)
                            // Observers are notified only after the store write returns; an
                            // exception from the write is swallowed by runCatching and skips the
                            // notify.
                            main.post { if (!azClosed) notifyObservers() }
                        }
                    }
                }
            }
        }
        updateState {
            val diagnostics = playbackDiagnosticsFor(
                engine.mediaId,
                mediaIds,
                aiFeaturesByMediaId,
                aiPteByMediaId,
                replayGainByMediaId,
                topInferredGenreByMediaId,
            )
            val projectedMediaId = engine.mediaId
            it.copy(
                nowPlaying = it.nowPlaying.copy(
                    mediaId = engine.mediaId,
                    title = engine.title,
                    artist = engine.artist,
                    album = engine.album,
                    chapter = currentChapterLabel(
                        chaptersFor(engine.mediaId, engine.chosenBindingId),
                        positionMs,
                        durationMs.takeIf { it > 0L },
                    ),
                    positionFraction = fraction,
                    canSeek = durationMs > 0L,
                    elapsed = formatSeconds((positionMs / 1_000L).toInt()),
                    duration = formatSeconds((durationMs / 1_000L).toInt()),
                    playing = engine.playWhenReady,
                    shuffle = engine.shuffle,
                    repeat = engine.repeat,
                    aiReactionEligible = snapshot?.bookTitleContext != true && item?.aiReactionEligible == true,
                    bookTitleContext = snapshot?.bookTitleContext == true,
                    effectiveBook = projectedMediaId != null && projectedMediaId in effectiveBookMediaIds,
                    artwork = artwork,
                ),
                playbackDiagnostics = diagnostics,
                status = engine.error?.let { "Playback error: $it" } ?: it.status,
                queueMediaIds = mediaIds,
                queueIndex = playerIndex,
            )
        }
    }

    /**
     * Builds the state for a queue just submitted, before the engine reports on it. Duration is
     * unknown, so progress is 0, hasDuration is false and the duration label is "0:00", while
     * position, flags and chapter come from the queue's checkpoint.
     */
    private fun applyQueueProjection(
        current: PlayerUiState,
        submittedQueue: PlaybackQueueSnapshot,
        returnScreen: PlayerScreen,
        returnScope: String,
        projectedArtwork: ArtworkUiState,
        presentation: PreparedQueuePresentation,
    ): PlayerUiState {
        val submissionIndex = presentation.index
        val mediaIds = presentation.mediaIds
        val nowPlayingId = mediaIds.getOrNull(submissionIndex)
        val activeItem = presentation.track
        // Starts from the state with A–Z search cancelled, but nowPlaying is derived from the
        // state as it was before.
        val cancelledAzMedia = navigation.cancelAzSearch(current)
        val diagnostics = playbackDiagnosticsFor(
            nowPlayingId,
            mediaIds,
            aiFeaturesByMediaId,
            aiPteByMediaId,
            replayGainByMediaId,
            topInferredGenreByMediaId,
        )
        return cancelledAzMedia.copy(
            screen = returnScreen,
            nowPlaying = current.nowPlaying.copy(
                mediaId = nowPlayingId,
                title = activeItem?.label ?: current.nowPlaying.title,
                artist = activeItem?.artist.orEmpty(),
                album = activeItem?.album.orEmpty(),
                chapter = currentChapterLabel(
                    submittedQueue.checkpoint.chosenBindingId?.let { tocChaptersByBindingId[it] }.orEmpty(),
                    submittedQueue.checkpoint.positionMs,
                    durationMs = null,
                ),
                positionFraction = 0f,
                canSeek = false,
                elapsed = formatSeconds((submittedQueue.checkpoint.positionMs / 1_000L).toInt()),
                duration = "0:00",
                playing = submittedQueue.checkpoint.playWhenReady,
                shuffle = submittedQueue.checkpoint.shuffle,
                repeat = submittedQueue.checkpoint.repeat,
                aiReactionEligible = !submittedQueue.bookTitleContext && activeItem?.aiReactionEligible == true,
                bookTitleContext = submittedQueue.bookTitleContext,
                artwork = projectedArtwork,
            ),
            playbackDiagnostics = diagnostics,
            status = "$returnScope queue READY · ${submittedQueue.occurrences.size} tracks",
            queueMediaIds = mediaIds,
            queueIndex = submissionIndex,
        )
    }

    /**
     * Sets the availability flag as a side effect. The process store is opened whether or not an
     * active root exists.
     */
    private fun openPlayerStateStoreOrNull(): PlayerStateStore? {
        selectedStorageAvailable = dataStorage.activeRootOrNull() != null
        return PlayerProcessStore.open(context, bookmarkMinSpacingSeconds)
    }

    /**
     * Refreshes availability and the storage choices shown. When the selected root is gone, the
     * status is replaced with a warning; otherwise the status is kept.
     */
    private fun reconcileSelectedStorage() {
        val available = dataStorage.selectedRootAvailable()
        selectedStorageAvailable = available
        updateState {
            val choices = availableDataStorageItems()
            it.copy(
                selectedStorageAvailable = available,
                dataStorageLocations = choices,
                status = if (!available) {
                    "Selected external storage was disconnected; stop Riff before changing storage"
                } else {
                    it.status
                },
            )
        }
    }

    /*
     * Keeps the player UI state and applies every change on the main-thread handler, where the new
     * state is stored, the hierarchy is remembered and observers are notified. Profile-scoped work
     * captures the store, profile id and command epoch, and its result lands only if all three still
     * match. Resetting from the store bumps the epoch, so results from older commands are dropped.
     * Each notification derives bookmark and A–Z fields from the active queue and playback state, then
     * may start an A–Z search on a worker pool. That search posts its snapshot back and is ignored
     * unless its token and query are still current.
     */
    private fun resetPlayerProjectionFromStore() {
        // The epoch is bumped first, so a command captured for the previous store or profile fails
        // commandIsCurrent even if the profile id turns out the same.
        commandEpoch += 1
        activeProfileId = playerStateStore?.activeProfile() ?: 1
        playerStateStore?.let(::reloadAudiobookPreferences) ?: run {
            libraryProjection = PlayerLibraryProjection()
        }
        draftProfileId = null
        val location = dataStorage.selection().location.toPlayer()
        // A load that throws is swallowed, and the profile then gets default settings for the
        // current data location.
        val committedSettings = playerStateStore
            ?.let { store ->
                runCatching { store.loadSettingsForProfile(activeProfileId, location) }
                    .getOrNull()
            }
            ?: PlayerSettings(dataLocation = location)
        // Replay-gain mode and target are read from the outgoing controller before it is replaced,
        // so they survive the reset. The backlight setting comes from the installation, and
        // everything else comes from the stored profile.
        settingsController = PlayerSettingsController(
            committedSettings.copy(
                dimBacklight = installationDimBacklight(),
                replayGainMode = settingsController.snapshot().committed.replayGainMode,
                replayGainTarget = settingsController.snapshot().committed.replayGainTarget,
            ),
            accessPolicy = ::settingsAccessPolicy,
        )
        activeQueue = playerStateStore?.loadActiveQueue()
    }

    private fun captureCommand(
        store: PlayerStateStore,
    ): ProfileCommandContext<PlayerStateStore> =
        ProfileCommandContext(store, activeProfileId, commandEpoch)

    /**
     * A command is current only while the controller is open and its store instance, profile id
     * and epoch all still match.
     */
    private fun commandIsCurrent(command: ProfileCommandContext<PlayerStateStore>): Boolean =
        !azClosed && command.isCurrent(playerStateStore, activeProfileId, commandEpoch)

    private fun completeCommand(
        command: ProfileCommandContext<PlayerStateStore>,
        transform: (PlayerUiState) -> PlayerUiState,
    ) = updateState { if (commandIsCurrent(command)) transform(it) else it }


    private fun completeQueueCommand(
        command: ProfileCommandContext<PlayerStateStore>,
        queue: PlaybackQueueSnapshot,
        label: String,
        presentation: PreparedQueuePresentation,
    ) = completeCommand(command) {
        // These side effects run inside the transform, so they happen only on the main thread and
        // only for a current command.
        activeQueue = queue
        playbackConnection.activateReadyQueue()
        applyQueueProjection(
            current = it,
            submittedQueue = queue,
            returnScreen = PlayerScreen.PLAYBACK,
            returnScope = label,
            projectedArtwork = ArtworkUiState(sourceBindingId = queue.checkpoint.chosenBindingId),
            presentation = presentation,
        )
    }
    private fun updateState(transform: (PlayerUiState) -> PlayerUiState) {
        // Always posted, even from the main thread, so the update runs after the current call
        // returns.
        main.post { updateStateOnMain(transform) }
    }

    private fun updateStateOnMain(transform: (PlayerUiState) -> PlayerUiState) {
        if (azClosed) return
        val heatmapSource = state.reactions
        val next = transform(state)
        navigation.rememberHierarchy(next)
        state = next
        notifyObservers()
        // Reactions are compared with the pre-transform value, so the heatmap and availability
        // rebuilds are scheduled only when a transform actually changed them.
        if (state.reactions != heatmapSource) {
            scheduleAiHeatmapRebuild()
            scheduleAiPteAvailabilityRebuild()
        }
    }

    private fun notifyObservers() {
        // The remembered playlist-writing profile is kept only while a playlist mutation is still
        // in progress.
        if (!state.playlistMutationInProgress) playlistWriteProfile = null
        val queue = activeQueue
        val occurrence = queue?.occurrences?.firstOrNull { it.occurrenceId == queue.checkpoint.occurrenceId }
        val currentState = playbackConnection.currentState()
        // Only durations and positions that still fit in microseconds are converted.
        val durationUs = currentState
            ?.takeIf { state ->
                state.queueRevisionId == queue?.revisionId &&
                    state.occurrenceId == occurrence?.occurrenceId &&
                    state.durationMs in 1..(Long.MAX_VALUE / 1000L)
            }
            ?.let { state -> state.durationMs * 1000L }
        // Unlike duration, a position of zero is accepted.
        val positionUs = queue?.checkpoint?.positionMs
            ?.takeIf { it in 0..(Long.MAX_VALUE / 1000L) }
            ?.let { it * 1000L }
        // Every condition must hold, and a missing store makes the store check false, so the
        // button is disabled.
        val bookEnabled = bookmarkPolicy.allowed &&
            !bookmarkWriteInProgress &&
            queue != null &&
            occurrence != null &&
            positionUs != null &&
            playerStateStore?.canMarkBook(
                queue = queue,
                activeOrdinal = occurrence.ordinal,
                mediaId = occurrence.mediaId,
                positionUs = positionUs,
                durationUs = durationUs,
            ) == true
        state = state.copy(
            nowPlaying = state.nowPlaying.copy(
                effectiveBook = effectiveBookMediaIds.contains(state.nowPlaying.mediaId),
            ),
            bookmarkMarkAllowed = bookEnabled,
        )
        // Leaving the A–Z, row-actions and playlist-selector screens discards any A–Z draft and
        // pending auto-apply.
        if (state.screen !in setOf(
                PlayerScreen.AZ_SEARCH,
                PlayerScreen.ROW_ACTIONS,
                PlayerScreen.PLAYLIST_SELECTOR,
            )
        ) {
            state = state.copy(
                azDraftSteps = null,
                azAutoApplyPending = false,
            )
        }
        if (state.azDraftSteps == null) navigation.clearSearchReturn()
        if (state.screen != PlayerScreen.ROW_ACTIONS &&
            state.screen != PlayerScreen.PLAYLIST_SELECTOR) rowActionsReturn = null
        // Return steps are rebuilt from the breadcrumb between the browser path and the applied
        // A–Z steps, using the A–Z steps remembered for each container path.
        state = state.copy(
            azBreadcrumbs = azBreadcrumbScopes(
                root = state.root,
                path = state.browserPath,
                currentSteps = state.azSteps,
            ) { path -> navigation.containers[path]?.azSteps.orEmpty() },
        )
        // Runs before observers see the state, and a search it starts can post a later state
        // update.
        scheduleAzSearch()
        observers.forEach { observer -> observer(state) }
    }

    private fun scheduleAzSearch() {
        if (azClosed) return
        // Off the hierarchy and A–Z screens, the running search is cancelled and the token bumped,
        // so a result already posted is discarded.
        if (state.screen != PlayerScreen.HIERARCHY &&
            state.screen != PlayerScreen.AZ_SEARCH
        ) {
            azFuture?.cancel(true)
            azRequest = null
            azRequestToken++
            return
        }
        val query = state.azQuery()
        val cached = state.currentAzSnapshot()
        // A snapshot already matches the current query, so any in-flight search is obsolete and is
        // cancelled.
        if (cached != null) {
            if (azRequest != null) {
                azFuture?.cancel(true)
                azRequest = null
                azRequestToken++
            }
            return
        }
        // An identical query already running is left to finish rather than restarted.
        if (azRequest?.sameAs(query) == true) return
        azFuture?.cancel(true)
        azRequest = query
        val token = ++azRequestToken
        azFuture = azWorkers.submit(Runnable {
            try {
                // The prepared section is reused across queries while the source is unchanged and
                // rebuilt when the source differs.
                val prepared = azPrepared
                    ?.takeIf { it.source == query.source }
                    ?: AzPreparedSection(query.source).also {
                        azPrepared = it
                    }
                val snapshot = prepared.snapshot(query)
                main.post {
                    // A result is dropped if a newer search started or the state's query has
                    // changed since submission.
                    if (token != azRequestToken || !query.sameAs(state.azQuery())) return@post
                    azRequest = null
                    val focusedPath =
                        state.azDisplayedSteps() == (query.draft ?: query.applied)
                    val previousFocus = if (focusedPath) state.selectorIndex else 0
                    val previousOffset = if (focusedPath) state.selectorOffset else 0
                    val firstDraftId = if (focusedPath) {
                        state.focusedItemId
                    } else {
                        snapshot.draftItems.firstOrNull()?.id
                    }
                    var next = state.copy(
                        selectorIndex = previousFocus,
                        selectorOffset = previousOffset,
                        focusedItemId = firstDraftId,
                        azSnapshot = snapshot,
                    )
                    // Auto-apply needs the pending flag, the auto-search setting, and the draft
                    // result count to fit the visible capacity.
                    if (
                        next.azAutoApplyPending &&
                        next.settings.autoSearch &&
                        shouldAutoApplyAzSearch(
                            explicitSelection = true,
                            resultCount = snapshot.draftItems.size,
                            visibleCapacity = next.azVisibleCapacity,
                        )
                    ) {
                        next = applyAzSearch(next)
                    }
                    next = next.copy(
                        azAutoApplyPending = false,
                    )
                    // Assigns the state directly instead of calling updateStateOnMain, so no
                    // reactions comparison is made here.
                    navigation.rememberHierarchy(next)
                    state = next
                    notifyObservers()
                }
            } catch (_: CancellationException) {
            }
        })
    }

    private fun chaptersFor(mediaId: MediaId?, bindingId: Long?): List<TocChapter> {
        if (mediaId == null || bindingId == null) return emptyList()
        // When the catalog knows the track, its chapters for the binding win, even if empty; the
        // table-of-contents map is only a fallback.
        currentPlaybackCatalog?.lookup(mediaId = mediaId)?.let { track ->
            return track.chapters[bindingId].orEmpty()
        }
        return tocChaptersByBindingId[bindingId].orEmpty()
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    private fun formatSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

    private companion object {
        /**
         * Stored as a plain text prefix in the companion, so every use of it shares this one
         * constant.
         */
        const val PORTABLE_DATA_STORAGE_PREFIX = "portable:"
        const val TAG = "RiffPlayerUi"

        // Screens that work on the settings draft.
        val SETTINGS_DRAFT_SCREENS = setOf(
            PlayerScreen.SETTINGS,
            PlayerScreen.SETTINGS_MORE,
            PlayerScreen.SAF_GRANTS,
            PlayerScreen.DATA_STORAGE,
            PlayerScreen.CALIBRATION,
            PlayerScreen.SCREEN_DIAGONAL,
        )

        fun PlayerUiState.withStorageUnavailable() = copy(
            status = "Selected external storage is unavailable",
        )

        fun PlayerUiState.withPlaylistEditingUnavailable() = copy(
            status = "Playlist editing is unavailable",
        )
    }
}
