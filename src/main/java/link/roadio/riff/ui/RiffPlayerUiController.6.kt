/*
 * Holds the player screen's UI state and turns user actions into new immutable PlayerUiState
 * copies, drawing on the playback engine, the equalizer, a PlayerSettingsController, the
 * application data storage and the SAF grant store. Each transition reads the old state and
 * returns a copy, and most of them reset the transient player fields such as queue index, sleep
 * countdown and bookmark draft color. Settings edits live in the settings controller's draft,
 * while draftProfileId records which profile that draft will be saved to. Profile saves run on a
 * single background thread only after the state is marked pending and observers are notified.
 */
package link.roadio.riff.ui

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsCommand
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage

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
        // Player-only fields are cleared so that no queue, cover art or page visibility carries
        // over to the idle screen.
        return settingsState.copy(
            queueItems = emptyList(),
            playerMetadata = null,
            queueCurrentIndex = 0,
            secondsUntilSleep = 0,
            bookmarkDraftColorIndex = 0,
            playerStateMessage = null,
            playerCoverArt = emptyList(),
            playerCurrentTrackKey = null,
            trackPageVisible = false,
            detailsPageVisible = false,
            speedMultiplier = null,
            bookmarkCurrentIndex = null,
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
            queueItems = emptyList(),
            playerMetadata = null,
            queueCurrentIndex = 0,
            secondsUntilSleep = 0,
            bookmarkDraftColorIndex = 0,
            dataStorageAvailable = selectedStorageAvailable,
            dataStorageLocations = availableDataStorageItems(),
            dataStorageSelectedId = dataStorageId(dataStorage.selection()),
            dataStorageDisplayName = dataStorage.displayName(),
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
                message = "User profile could not be loaded: ${error::class.java.simpleName}",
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
            queueCurrentIndex = 0,
            secondsUntilSleep = 0,
            bookmarkDraftColorIndex = 0,
            dataStorageLocations = locations,
            dataStorageSelectedId = selectedId,
            dataStorageDisplayName = dataStorage.displayName(),
            dataStorageDraftId = selectedId,
        )
    }

    private fun cancelDataStorageSelector(old: PlayerUiState): PlayerUiState {
        return old.copy(
            screen = PlayerScreen.SETTINGS_MORE,
            queueCurrentIndex = 0,
            secondsUntilSleep = 0,
            bookmarkDraftColorIndex = 0,
            dataStorageDraftId = null,
        )
    }

    private fun selectDataStorage(old: PlayerUiState, id: String): PlayerUiState {
        // The id must still be in the listed locations; otherwise the draft keeps its previous
        // value and a message is shown.
        val target = old.dataStorageLocations.firstOrNull { it.id == id }
        return if (target == null) {
            old.copy(message = "Selected storage is no longer available")
        } else {
            old.copy(dataStorageDraftId = id)
        }
    }

    private fun confirmDataStorageSelection(old: PlayerUiState): PlayerUiState {
        // No move is started while the active storage is unavailable.
        if (!selectedStorageAvailable) {
            return old.copy(message = "Active external storage is unavailable")
        }
        val target = old.dataStorageLocations.firstOrNull { it.id == old.dataStorageDraftId }
        if (target == null) return old.copy(message = "Select a storage location")
        val selection = target.toApplicationDataSelection()
        // Choosing the current selection returns to SETTINGS_MORE without migrating.
        if (selection == this.dataStorage.selection()) return cancelDataStorageSelector(old)
        migrateStorage(selection)
        // Setting storageMigrationInProgress makes idleTransition return the state unchanged until
        // the flag is cleared.
        return old.copy(
            message = "Moving application data\u2026",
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
            updateState { it.copy(message = "Player state is unavailable") }
            return
        }
        // Fields are captured on the calling thread before the handoff, so the worker works from
        // one consistent snapshot even if they change later.
        val browserItems = libraryProjection
        val selectedItem = retainedTracks
        val currentBrowserRoot = libraryRoot
        val currentState = state
        // The pending flag is set and observers are told before the task is queued, so the UI
        // shows the save in progress first.
        settingsSaveInProgress = true
        state = state.copy(settingsSavePending = true)
        notifyObservers()
        profileWorkers.execute {
            saveProfileSettings(
                more = more,
                store = store,
                profileId = saveProfileId,
                settings = settings,
                settingsSnapshot = snapshot,
                browserItems = browserItems,
                playerState = currentState,
                currentBrowserRoot = currentBrowserRoot,
                selectedItem = selectedItem,
            )
        }
    }
}
