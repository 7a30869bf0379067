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
import android.os.Handler
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.core.selection.AiQueueCandidate
import link.roadio.riff.player.core.selection.AiSelectionModelConfig
import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.PlayerSettings
import link.roadio.riff.player.core.settings.PlayerSettingsController
import link.roadio.riff.player.library.PlayerCuetreeClient
import link.roadio.riff.player.library.PlayerLibraryProjection
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.library.PlayerPteFeature
import link.roadio.riff.player.library.PlayerReplayGainValue
import link.roadio.riff.player.library.PlayerTopInferredGenre
import link.roadio.riff.player.playback.PlayerPlaybackConnection
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerSafGrantStore
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.player.storage.StoredAiSelection
import link.roadio.riff.storage.root.ApplicationDataSelection
import link.roadio.riff.storage.root.ApplicationDataStorage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class RiffPlayerUiController(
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

    /**
     * These properties have no initializers, so Kotlin requires each one to be assigned during
     * construction before the object can be used.
     */
    private val main: Handler
    private val workers: ExecutorService
    private val profileWorkers: ExecutorService
    private val azWorkers: ExecutorService
    /**
     * Typed as Any, so it carries no data of its own and its identity is all it offers.
     */
    private val aiSelectionPersistenceGate: Any
    /**
     * LinkedHashMap iterates in insertion order. Putting an existing key again replaces its value
     * but keeps the key's original position.
     */
    private val pendingAiSelections: LinkedHashMap<ProfileCommandContext<PlayerStateStore>, StoredAiSelection>
    /**
     * Each add or remove copies the backing array, and iteration runs over a snapshot. So an
     * observer can be added or removed while others are being notified without a
     * ConcurrentModificationException.
     */
    private val observers: CopyOnWriteArrayList<(PlayerUiState) -> Unit>

    private val dataStorage: ApplicationDataStorage
    private val uiConfig: UiConfig
    private val bookmarkMinSpacingSeconds: Long
    private val aiSelectionModel: AiSelectionModelConfig
    private val heatmapValenceCells: Int
    private val heatmapArousalCells: Int
    private val safGrantStore: PlayerSafGrantStore
    private val initialSelection: ApplicationDataSelection
    @Volatile private var selectedStorageAvailable: Boolean
    private var playerStateStore: PlayerStateStore?
    private var activeProfileId: Int
    private var activeQueue: PlaybackQueueSnapshot?
    private val initialSettings: PlayerSettings
    private var settingsController: PlayerSettingsController
    @Volatile private var libraryProjection: PlayerLibraryProjection
    private var tracks: List<BrowserItem>
    private var retainedTracks: List<BrowserItem>
    /**
     * Triple compares structurally, so two entries with the same three Long values count as one
     * element of the set.
     */
    private val recordedBookDurations: MutableSet<Triple<Long, Long, Long>>
    private val bookmarkMode: ApplicationMode
    @Volatile private var bookmarkMotion: MotionRestriction
    private var libraryRoot: BrowserItem
    private var mediaAliases: Map<MediaId, MediaId>
    private var aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint>
    private var aiPteByMediaId: Map<MediaId, PlayerPteFeature>
    private var replayGainByMediaId: Map<MediaId, PlayerReplayGainValue>
    private var topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre>
    private var audiobookMediaIds: Set<MediaId>
    private var effectiveBookMediaIds: Set<MediaId>
    private var tocChaptersByBindingId: Map<Long, List<TocChapter>>
    private val navigation: PlayerNavigationState
    private var libraryClient: PlayerCuetreeClient
    private val storageReceiver: BroadcastReceiver
    private val safGrantEditor: PlayerSafGrantEditor
    private var state: PlayerUiState
    private val indexerStatus: IndexerStatusSampler
    private var aaosRestrictions: AaosUxRestrictionMonitor?
    private val playbackConnection: PlayerPlaybackConnection
    private var playbackObservation: AutoCloseable?
    private var libraryClientEnabled: Boolean
    private val playlistActions: PlayerPlaylistActions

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
    }
}
