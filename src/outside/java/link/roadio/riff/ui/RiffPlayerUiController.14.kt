package link.roadio.riff.ui

class RiffPlayerUiController(
    context: Context,
    dataStorage: ApplicationDataStorage,
    engine: TingleAudioEngine,
    private var playerStateStore: PlayerStateStore?,
    private val externalTtsFactory: (String) -> ExternalPlayerTts,
) : PlayerUiController, AutoCloseable {
    @Volatile
    private lateinit var libraryProjection: PlayerLibraryProjection
    private val dataStorage = dataStorage
    /**
     * Starts at 1, and reset falls back to 1 when there is no store or it reports no active
     * profile.
     */
    private var activeProfileId = 1
    private var draftProfileId: Int? = null
    private var playlistWriteProfile: Int? = null
    private var activeQueue: PlaybackQueueSnapshot? = null
    /**
     * Part of every captured command context, so incrementing it invalidates every command
     * captured earlier.
     */
    private var commandEpoch = 0L
    /**
     * Volatile because it is checked from posted work; once true, state updates and A–Z scheduling
     * do nothing.
     */
    @Volatile private var azClosed = false
    private var azFuture: Future<*>? = null
    private var azPrepared: AzPreparedSection? = null
    private var azRequest: AzSearchQuery? = null
    /**
     * Changes on every search submission or cancellation; a finished search applies its result
     * only if the token it captured still equals this value.
     */
    private var azRequestToken = 0L
    private var bookmarkWriteInProgress = false
    private var currentPlaybackCatalog: PlayerPlaybackCatalog? = null
    private var rowActionsReturn: PlayerUiState? = null
    private val main: Handler
    private val azWorkers: ExecutorService
    private val observers: CopyOnWriteArrayList<(PlayerUiState) -> Unit>
    private var settingsController: PlayerSettingsController
    private val playbackConnection: PlayerPlaybackConnection

    private companion object {
        val SETTINGS_DRAFT_SCREENS = setOf(
            PlayerScreen.SETTINGS_SPEED,
            PlayerScreen.SETTINGS_EQ,
            PlayerScreen.SETTINGS_GESTURES,
            PlayerScreen.SETTINGS_SLEEP,
            PlayerScreen.SETTINGS_SLEEP_DEDICATED,
            PlayerScreen.SETTINGS_SLEEP_SCROLL,
        )
    }
}
