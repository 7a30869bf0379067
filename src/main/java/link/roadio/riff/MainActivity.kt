/*
 * Shows a full-screen startup placeholder, a centred 28sp label whose background and text colours
 * come from the night or day palette chosen by the system dark-theme setting.
 */
package link.roadio.riff

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import link.roadio.riff.ui.UiConfig
import link.roadio.riff.ui.UiPalette
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import java.io.FileDescriptor
import java.io.PrintWriter
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import link.roadio.riff.player.core.settings.ApplicationMode
import link.roadio.riff.player.core.settings.MotionRestriction
import link.roadio.riff.player.core.settings.RestrictionSource
import link.roadio.riff.player.core.settings.SettingsAccess
import link.roadio.riff.player.core.settings.SettingsAccessPolicy
import link.roadio.riff.player.storage.PlayerProcessStore
import link.roadio.riff.shared.config.AndroidProjectConfiguration
import link.roadio.riff.storage.root.ApplicationDataStorage
import link.roadio.riff.ui.AndroidSystemBrightnessWorkaround
import link.roadio.riff.ui.CalibrationSessionState
import link.roadio.riff.ui.PhysicalDensityProvider
import link.roadio.riff.ui.PlayerComposeUi
import link.roadio.riff.ui.PlayerScreen
import link.roadio.riff.ui.PlayerSettingsUiState
import link.roadio.riff.ui.PlayerUiAction
import link.roadio.riff.ui.PlayerUiState
import link.roadio.riff.ui.ProcessReleaseAgeWarningSession
import link.roadio.riff.ui.ReleaseIdentity
import link.roadio.riff.ui.RiffPlayerUiController
import link.roadio.riff.ui.StorageStartupAction
import link.roadio.riff.ui.StorageWaitingDialog
import link.roadio.riff.ui.StorageWaitingState
import link.roadio.riff.ui.WindowBacklight
import link.roadio.riff.ui.applyRiffImmersiveMode
import link.roadio.riff.ui.resolvedNight
import link.roadio.riff.ui.shouldHandleBackInApp

@Composable
private fun playerStartupUi(config: UiConfig, label: String) {
    // Both palettes are built from the same config; only the system theme decides which one
    // applies.
    val palette = if (isSystemInDarkTheme()) UiPalette.night(config) else UiPalette.day(config)
    Box(
        Modifier.fillMaxSize().background(Color(palette.selectBackground)),
        contentAlignment = Alignment.Center,
    ) { BasicText(label, style = TextStyle(color = Color(palette.text), fontSize = 28.sp)) }
}

/*
 * Hosts the Compose player UI and runs a one-shot background startup that prepares the selected
 * data storage, loads the UI config and builds the RiffPlayerUiController. Until that succeeds,
 * the activity shows a startup screen. If the storage is not ready, it also shows a waiting dialog
 * that can retry or reset to internal storage. Startup is retried on media broadcasts, on resume,
 * and every two seconds while resumed. Once the controller exists, its states flow into render,
 * which drives back handling, the idle timer and the backlight. Every kind of input restarts the
 * idle timer, and when it fires the controller receives an idle timeout. All fields are touched on
 * the main thread; the startup job posts its result back through the main-looper handler.
 */
@Suppress("TooManyFunctions")
public class MainActivity : ComponentActivity() {
    /**
     * Assigned only on the main thread after a successful startup. Its isInitialized check gates
     * almost every method and stops any further startup attempt.
     */
    private lateinit var controller: RiffPlayerUiController
    /**
     * Stays null until the first state reaches render; while it or uiConfig is null, the
     * composition shows the startup UI instead of the player.
     */
    private var uiState: PlayerUiState? by mutableStateOf(null)
    private var uiConfig: UiConfig? by mutableStateOf(null)
    /**
     * Handle returned by controller.observe; it is closed in onDestroy before the controller.
     */
    private var observation: AutoCloseable? = null
    /**
     * While true, dispatch drops every action and idleBlocked holds the idle timer off.
     */
    private var releaseAgeWarningVisible by mutableStateOf(false)
    private var startupLabel by mutableStateOf("Loading…")
    private var storageWaiting: StorageWaitingState? by mutableStateOf(null)
    /**
     * Main-thread guard so only one startup job is queued at a time; the posted result clears it.
     */
    private var startupInFlight = false
    /**
     * Posted only while waiting for storage and resumed. It is removed on pause, on destroy and at
     * the start of every attempt, so at most one retry is pending.
     */
    private val storageRetry = Runnable { attemptStartup() }
    /**
     * Any mount, unmount, removal or eject broadcast triggers another attempt; attemptStartup
     * returns early when one is running or already succeeded.
     */
    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            attemptStartup()
        }
    }
    private var activityResumed = false
    private var windowFocused = false
    /**
     * True between a touch down and its up or cancel; while set, the idle timer is never
     * scheduled.
     */
    private var pointerActive = false
    private var backlight: WindowBacklight? = null
    /**
     * Set when the idle timer fires and passed to the backlight as idleForced. Any interaction,
     * pause or focus loss clears it.
     */
    private var idleExpired = false
    /**
     * Previous playing flag, used by render to notice that playback has just stopped.
     */
    private var lastPlaybackActive = false
    private var lastIdleBlocked = false
    /**
     * Null before the first backlight update, so only a false-to-true change counts as a wake.
     */
    private var lastFullscreen: Boolean? = null
    private var startupStartedAt = 0L
    private val densityProvider: PhysicalDensityProvider by lazy {
        PhysicalDensityProvider(applicationContext)
    }
    private val calibrationSession = CalibrationSessionState()
    private val releaseIdentity by lazy { ReleaseIdentity.fromBuildConfig() }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startupStartedAt = SystemClock.elapsedRealtime()
        // Packaged defaults drive the startup screen and the idle timeout until UiConfig.load
        // replaces them.
        val initialConfig = UiConfig.defaults(this)
        // Decided once per activity creation; acknowledgeReleaseAgeWarning is the only path that
        // clears it.
        releaseAgeWarningVisible = ProcessReleaseAgeWarningSession.current.shouldShow(
            identity = releaseIdentity,
            deviceDate = LocalDate.now()
        )
        uiConfig = initialConfig
        reloadIdleTimeout(initialConfig)
        // The backlight receives updateBacklight as its callback, so it can ask for a fresh
        // evaluation.
        backlight = WindowBacklight(window, contentResolver, ::updateBacklight)
        // The screen is kept on by the window; dimming is handled in-app through the backlight and
        // the idle timer.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applySystemBars()
        onBackPressedDispatcher.addCallback(this, backCallback)
        // Recomposes whenever any mutableStateOf field read here changes, for example uiState,
        // storageWaiting or startupLabel.
        setContent {
            val configuration = LocalConfiguration.current
            val state = uiState
            val config = uiConfig
            if (state != null && config != null) {
                // Compose density is the provider's dpi divided by the 160 dpi baseline, so 320
                // dpi gives 2.0 pixels per dp. The system font scale is kept.
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = densityProvider.densityDpi(this@MainActivity, state.settings) /
                            DENSITY_DEFAULT_DPI,
                        fontScale = configuration.fontScale
                    )
                ) {
                    PlayerComposeUi(
                        state = state,
                        config = config,
                        calibrationSession = calibrationSession,
                        hostContext = this,
                        releaseIdentity = releaseIdentity,
                        releaseAgeWarningVisible = releaseAgeWarningVisible,
                        onAcknowledgeReleaseAge = ::acknowledgeReleaseAgeWarning,
                        dispatch = ::dispatch
                    )
                }
            } else {
                // uiConfig is set before setContent, so initialConfig serves only as the fallback
                // for a null value.
                val pendingConfig = config ?: initialConfig
                // No settings exist yet, so density comes from a default PlayerSettingsUiState.
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = densityProvider.densityDpi(
                            this@MainActivity,
                            PlayerSettingsUiState()
                        ) / DENSITY_DEFAULT_DPI,
                        fontScale = configuration.fontScale
                    )
                ) {
                    playerStartupUi(pendingConfig, startupLabel)
                    storageWaiting?.let { waiting ->
                        val night = isSystemInDarkTheme()
                        StorageWaitingDialog(
                            state = waiting,
                            config = pendingConfig.themed(night),
                            palette = if (night) {
                                UiPalette.night(pendingConfig)
                            } else {
                                UiPalette.day(pendingConfig)
                            },
                            dispatch = ::dispatchStorageAction
                        )
                    }
                }
            }
        }
        Log.i(STARTUP_LOG_TAG, "first_frame_scheduled elapsed_ms=${SystemClock.elapsedRealtime() - startupStartedAt}")
        // Media broadcasts carry a file-scheme data URI. A filter without addDataScheme would not
        // match them.
        registerReceiver(
            storageReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addDataScheme("file")
            }
        )
        // The first attempt; onResume calls it again, and the guards turn that second call into a
        // no-op.
        attemptStartup()
    }

    /**
     * The mode is AAOS whenever the device reports the automotive feature. Otherwise it comes from
     * the cached mode string: "phone" or "aaos" map directly, and anything else, including no
     * cached value, maps to AUTOMOTIVE. Motion restriction is always passed as unknown.
     */
    private fun storageAccess(): SettingsAccess {
        val storage = ApplicationDataStorage(this)
        val mode = when {
            packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) ->
                ApplicationMode.AAOS
            else ->
                when (storage.cachedApplicationMode()) {
                    "phone" -> ApplicationMode.PHONE
                    "aaos" -> ApplicationMode.AAOS
                    else -> ApplicationMode.AUTOMOTIVE
                }
        }
        return SettingsAccessPolicy(mode, MotionRestriction.UNKNOWN, RestrictionSource.UNAVAILABLE)
            .access
    }

    /**
     * Drives the waiting dialog's reset flow. Request or authorize opens a confirmation, cancel
     * closes it, and confirm starts a reset attempt. Access is recomputed on every action, so
     * confirming also rechecks that a reset is still permitted.
     */
    internal fun dispatchStorageAction(action: StorageStartupAction) {
        val waiting = storageWaiting ?: return
        // Same guards as attemptStartup: no actions after destroy, during a running attempt or
        // once the controller exists.
        if (startupClosed.get() || startupInFlight || ::controller.isInitialized) return
        val access = storageAccess()
        when (action) {
            StorageStartupAction.REQUEST_RESET,
            StorageStartupAction.AUTHORIZE_RECOVERY -> {
                // Only AUTHORIZE_RECOVERY while access is RECOVERY_REQUIRED sets this;
                // REQUEST_RESET always clears it. With RECOVERY_REQUIRED access, a plain request
                // therefore never opens the confirmation.
                recoveryAuthorized = action == StorageStartupAction.AUTHORIZE_RECOVERY &&
                    access == SettingsAccess.RECOVERY_REQUIRED
                if (access == SettingsAccess.ALLOWED || recoveryAuthorized) {
                    storageWaiting = waiting.copy(access = access, confirmation = true)
                }
            }
            StorageStartupAction.CANCEL_RESET -> {
                recoveryAuthorized = false
                storageWaiting = waiting.copy(access = access, confirmation = false)
            }
            StorageStartupAction.CONFIRM_RESET -> {
                // Confirmation must be showing. ALLOWED access passes on its own;
                // RECOVERY_REQUIRED also needs the earlier authorization. Any other access value
                // ignores the confirm.
                if (
                    waiting.confirmation &&
                    (
                        access == SettingsAccess.ALLOWED ||
                            access == SettingsAccess.RECOVERY_REQUIRED && recoveryAuthorized
                    )
                ) {
                    attemptStartup(resetRequested = true)
                }
            }
        }
    }

    /**
     * Builds the controller on the worker thread and applies the outcome on the main thread.
     * Success installs the controller. A crash with the storage root present shows a failure
     * label. A missing or unready root shows the waiting dialog and schedules a retry.
     */
    private fun attemptStartup(resetRequested: Boolean = false) {
        // Nothing runs after destroy, while a job is in flight, or once a controller exists.
        if (startupClosed.get() || startupInFlight || ::controller.isInitialized) return
        // This attempt replaces any pending timed retry.
        idleHandler.removeCallbacks(storageRetry)
        startupInFlight = true
        if (resetRequested) storageWaiting = storageWaiting?.copy(busy = true)
        // Read on the main thread before the job starts, then reused for the waiting dialog.
        val access = storageAccess()
        startupExecutor.execute {
            val storage = ApplicationDataStorage(applicationContext)
            // The result is a failure on any exception, null when prepareForStartup reports the
            // storage is not ready, and the config, controller and workaround triple on success.
            val startup = runCatching {
                if (resetRequested) {
                    // The reset happens before prepareForStartup, so preparation runs against the
                    // internal location chosen by the reset.
                    PlayerProcessStore.resetToInternal(
                        context = applicationContext,
                        expected = storage.selection()
                    )
                }
                if (!storage.prepareForStartup()) {
                    return@runCatching null
                }
                val config = UiConfig.load(applicationContext)
                val controller = RiffPlayerUiController(applicationContext)
                val workaround = AndroidSystemBrightnessWorkaround.create(
                    applicationContext,
                    controller.systemBrightnessWorkaroundAllowed
                )
                Triple(config, controller, workaround)
            }
            // Posting to the main-looper handler keeps every field write below on the main thread.
            idleHandler.post {
                startupInFlight = false
                val controllerReady = startup.getOrNull()?.second != null
                // The activity was destroyed while the job ran, so the controller and workaround
                // built for it are closed instead of installed.
                if (startupClosed.get()) {
                    if (controllerReady) {
                        startup.getOrNull()?.second?.close()
                        startup.getOrNull()?.third?.close()
                    }
                    return@post
                }
                if (controllerReady) {
                    storageWaiting = null
                    recoveryAuthorized = false
                    // getOrThrow cannot throw here, because controllerReady already proved success
                    // with a non-null value.
                    val (config, controller, workaround) = startup.getOrThrow()
                        ?: error("controller missing")
                    // Loaded settings replace the defaults. The timeout is reloaded before
                    // restartIdleTimer uses it below.
                    reloadIdleTimeout(config)
                    uiConfig = config
                    backlight?.configure(workaround)
                    this@MainActivity.controller = controller
                    observation = controller.observe(::render)
                    // A non-null startup problem shows a toast saying packaged defaults are in
                    // use.
                    if (AndroidProjectConfiguration.takeStartupProblem() != null) {
                        Toast.makeText(
                            this,
                            "Invalid configuration. Using packaged defaults.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // restartIdleTimer returned early until now because no controller existed.
                    restartIdleTimer()
                    Log.i(STARTUP_LOG_TAG, "controller_ready elapsed_ms=${SystemClock.elapsedRealtime() - startupStartedAt}")
                    return@post
                }
                // An exception while the selected root is present, outside a reset, is treated as
                // a player failure. The label changes, and no dialog or retry follows. The same
                // exception with the root missing falls through to the waiting dialog.
                if (startup.isFailure && storage.selectedRootAvailable() && !resetRequested) {
                    startupLabel = "Player failed to start"
                    Log.e(STARTUP_LOG_TAG, "controller_start_failed type=${startup.exceptionOrNull()?.javaClass?.simpleName}")
                    return@post
                }
                val currentWaiting = storageWaiting
                // A confirmation already on screen survives a plain retry but is closed after a
                // reset attempt. The error text appears only when an exception occurred, not when
                // prepareForStartup merely returned false.
                storageWaiting = StorageWaitingState(
                    volumeName = storage.savedDisplayName(),
                    access = access,
                    confirmation = currentWaiting?.confirmation == true && !resetRequested,
                    error = if (startup.isFailure) {
                        "Storage is not ready. Reconnect it or try again."
                    } else {
                        null
                    }
                )
                startupLabel = "Waiting for selected storage…"
                // Retries are scheduled only while resumed; onResume's attemptStartup restarts the
                // cycle.
                if (activityResumed) idleHandler.postDelayed(storageRetry, STORAGE_RETRY_MILLIS)
                Log.i(STARTUP_LOG_TAG, "waiting_for_selected_storage")
            }
        }
    }

    /**
     * Reapplies immersive mode, lets the controller react to a locale change, and copies its state
     * directly. The backlight is then refreshed, since night mode may have changed.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applySystemBars()
        if (::controller.isInitialized) {
            controller.onSystemLocaleChanged()
            uiState = controller.state
        }
        updateBacklight()
    }


    public override fun onResume() {
        super.onResume()
        activityResumed = true
        attemptStartup()
        restartIdleTimer()
    }

    /**
     * Clears the interaction flags and restores the backlight before stopping the retry and idle
     * timers.
     */
    public override fun onPause() {
        activityResumed = false
        pointerActive = false
        idleExpired = false
        backlight?.restore()
        idleHandler.removeCallbacks(storageRetry)
        cancelIdleTimer()
        super.onPause()
    }

    /**
     * Any focus change ends a pointer gesture. Losing focus stops the idle countdown and restores
     * the backlight; regaining it re-hides the system bars.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
        pointerActive = false
        if (hasFocus) {
            applySystemBars()
            restartIdleTimer()
        } else {
            cancelIdleTimer()
            idleExpired = false
            backlight?.restore()
        }
    }

    public override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        restartIdleTimer()
    }

    public override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        restartIdleTimer()
    }

    /**
     * DOWN and MOVE set pointerActive, while UP and CANCEL clear it. A held finger therefore keeps
     * the idle timer from being scheduled at all.
     */
    public override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        pointerActive = event.actionMasked != MotionEvent.ACTION_UP &&
            event.actionMasked != MotionEvent.ACTION_CANCEL
        restartIdleTimer()
        return super.dispatchTouchEvent(event)
    }

    public override fun onUserInteraction() {
        super.onUserInteraction()
        restartIdleTimer()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        restartIdleTimer()
        return super.onKeyDown(keyCode, event)
    }

    public override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        restartIdleTimer()
        return super.onKeyUp(keyCode, event)
    }

    public override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        restartIdleTimer()
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Adds a short controller summary to dumpsys output, with the status cut to 512 characters.
     */
    public override fun dump(
        prefix: String,
        fd: FileDescriptor?,
        writer: PrintWriter,
        args: Array<out String>?
    ) {
        super.dump(prefix, fd, writer, args)
        if (!::controller.isInitialized) return
        val state = controller.state
        writer.println(
            "${prefix}RiffUi: screen=${state.screen} generation=${state.libraryGeneration} queue_count=${state.queueMediaIds.size}"
        )
        writer.println("${prefix}RiffUi: status=${state.status.take(512)}")
    }

    /**
     * startupClosed is set before the executor shuts down, so a result posted after this point
     * closes its controller instead of installing it.
     */
    public override fun onDestroy() {
        backlight?.close()
        backlight = null
        cancelIdleTimer()
        startupClosed.set(true)
        idleHandler.removeCallbacks(storageRetry)
        unregisterReceiver(storageReceiver)
        startupExecutor.shutdownNow()
        observation?.close()
        if (::controller.isInitialized) controller.close()
        super.onDestroy()
    }

    /**
     * Registered as a property initializer, during construction, because the Activity Result API
     * requires registration before the activity is started.
     */
    private val safTreeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (!::controller.isInitialized) return@registerForActivityResult
        val data = result.data
        val uri = data?.data
        // A cancelled or empty pick dispatches nothing.
        if (result.resultCode == Activity.RESULT_OK && data != null && uri != null) {
            // Only the read and write grant bits are forwarded. A result without a read grant is
            // reported as a picker failure.
            val flags = data.flags
            val grantFlags = flags and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            controller.dispatch(
                if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    PlayerUiAction.SafGrantPicked(
                        uri = uri.toString(),
                        grantFlags = grantFlags
                    )
                } else {
                    PlayerUiAction.SafGrantPickerFailed
                }
            )
        }
    }
    /**
     * Starts disabled; render enables it according to the current screen.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        public override fun handleOnBackPressed() {
            handleBack()
        }
    }

    /**
     * Order matters. The SAF listing warning swallows back completely; otherwise open playlist or
     * grant dialogs are cancelled first, and only then does the screen navigate. MAIN ignores
     * back.
     */
    private fun handleBack() {
        if (!::controller.isInitialized) return
        restartIdleTimer()
        val state = controller.state
        if (state.safListingBugWarning != null) return
        if (state.playlistNameRequest != null) {
            controller.dispatch(PlayerUiAction.CancelPlaylistName)
            return
        }
        if (state.pendingPlaylistDelete != null) {
            controller.dispatch(PlayerUiAction.CancelPlaylistDelete)
            return
        }
        if (state.pendingSafGrantRemoval != null) {
            controller.dispatch(PlayerUiAction.CancelSafGrantRemoval)
            return
        }
        when (state.screen) {
            PlayerScreen.PLAYBACK -> controller.dispatch(PlayerUiAction.OpenMain)
            PlayerScreen.MAIN -> Unit
            PlayerScreen.HIERARCHY -> controller.dispatch(PlayerUiAction.NavigateParent)
            PlayerScreen.AZ_SEARCH -> controller.dispatch(PlayerUiAction.CancelAzSearch)
            PlayerScreen.AI -> controller.dispatch(PlayerUiAction.OpenMain)
            PlayerScreen.AI_ACTIONS -> controller.dispatch(PlayerUiAction.CloseAiActions)
            PlayerScreen.SETTINGS -> controller.dispatch(PlayerUiAction.CancelSettings)
            PlayerScreen.SETTINGS_MORE -> controller.dispatch(PlayerUiAction.CloseMoreSettings)
            PlayerScreen.SAF_GRANTS -> controller.dispatch(PlayerUiAction.CancelSafGrantSelector)
            PlayerScreen.DATA_STORAGE -> controller.dispatch(PlayerUiAction.CancelDataStorageSelector)
            PlayerScreen.ROW_ACTIONS -> controller.dispatch(PlayerUiAction.CloseRowActions)
            PlayerScreen.PLAYLIST_SELECTOR -> controller.dispatch(PlayerUiAction.ClosePlaylistSelector)
            PlayerScreen.CALIBRATION -> controller.dispatch(PlayerUiAction.CancelCalibration)
            PlayerScreen.SCREEN_DIAGONAL -> controller.dispatch(PlayerUiAction.CancelScreenDiagonal)
        }
    }

    /**
     * Runs the idle timeout, the storage retries and the startup results on the main looper.
     */
    private val idleHandler = Handler(Looper.getMainLooper())
    private val startupExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set once in onDestroy; read before starting a job and again when its result arrives.
     */
    private val startupClosed = AtomicBoolean(false)
    private var recoveryAuthorized = false
    /**
     * Replaced in onCreate from the default config and again after a successful startup.
     */
    private var idleTimeoutMillis = DEFAULT_IDLE_TIMEOUT_MILLIS
    /**
     * Conditions are checked again on firing, because they may have changed since the timer was
     * posted.
     */
    private val idleRunnable = Runnable {
        if (!activityResumed || !windowFocused || pointerActive) return@Runnable
        if (!::controller.isInitialized || idleBlocked(controller.state)) return@Runnable
        calibrationSession.clear()
        controller.dispatch(PlayerUiAction.IdleTimeout)
        idleExpired = true
        updateBacklight()
    }

    /**
     * Receives every controller state. Becoming blocked cancels the idle timer. Becoming unblocked
     * restarts it, and so does playback ending without repeat. For example, going from playing to
     * not playing with repeat off makes the countdown start from the moment playback stopped.
     */
    internal fun render(state: PlayerUiState) {
        backCallback.isEnabled = shouldHandleBackInApp(state.screen)
        val blocked = idleBlocked(state)
        val playbackElapsed = lastPlaybackActive && !state.nowPlaying.playing && !state.nowPlaying.repeat
        if (blocked) cancelIdleTimer() else if (lastIdleBlocked || playbackElapsed) restartIdleTimer()
        lastPlaybackActive = state.nowPlaying.playing
        lastIdleBlocked = blocked
        uiState = state
        updateBacklight()
    }

    /**
     * Entry point for UI actions. Actions are dropped before the controller exists or while the
     * release warning shows. Calibration state is cleared on open, cancel and accept. System bars
     * are re-hidden 250 ms after every action.
     */
    internal fun dispatch(action: PlayerUiAction) {
        if (!::controller.isInitialized || releaseAgeWarningVisible) return
        restartIdleTimer()
        if (action == PlayerUiAction.OpenCalibration) calibrationSession.clear()
        // The picker opens only when the controller allows it; otherwise the action goes to the
        // controller unchanged.
        if (action == PlayerUiAction.OpenSafDocumentTree && controller.canOpenSettingsDocumentTree()) {
            openSafDocumentTree()
        } else {
            controller.dispatch(action)
        }
        if (
            action == PlayerUiAction.CancelCalibration ||
            action is PlayerUiAction.AcceptCalibration
        ) {
            calibrationSession.clear()
        }
        window.decorView.postDelayed({ applySystemBars() }, SYSTEM_BAR_REHIDE_DELAY_MS)
    }

    internal fun acknowledgeReleaseAgeWarning() {
        ProcessReleaseAgeWarningSession.current.acknowledge()
        releaseAgeWarningVisible = false
        restartIdleTimer()
    }

    /**
     * With no app able to pick a document tree, the controller receives a picker failure.
     */
    private fun openSafDocumentTree() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        try {
            safTreeLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            controller.dispatch(PlayerUiAction.SafGrantPickerFailed)
        }
    }

    private fun applySystemBars() {
        applyRiffImmersiveMode(window)
    }

    /**
     * Always cancels the timer, clears idleExpired and restores the backlight, even when the
     * conditions below prevent a new timer from being scheduled.
     */
    private fun restartIdleTimer() {
        cancelIdleTimer()
        idleExpired = false
        backlight?.restore()
        if (!activityResumed || !windowFocused || pointerActive) return
        if (!::controller.isInitialized || idleBlocked(controller.state)) return
        idleHandler.postDelayed(idleRunnable, idleTimeoutMillis)
    }

    private fun cancelIdleTimer() {
        idleHandler.removeCallbacks(idleRunnable)
    }

    /**
     * Idle is held off during settings saves, storage migration, the release warning, the SAF
     * warning, a pending grant removal, and a playlist mutation that has a name or delete dialog
     * open.
     */
    private fun idleBlocked(state: PlayerUiState): Boolean =
        state.settingsSaveInProgress ||
            (
                state.playlistMutationInProgress &&
                    (
                        state.playlistNameRequest != null ||
                            state.pendingPlaylistDelete != null
                    )
            ) ||
            releaseAgeWarningVisible ||
            state.safListingBugWarning != null ||
            state.storageMigrationInProgress ||
            state.pendingSafGrantRemoval != null

    /**
     * Without state or config, the backlight is simply restored. Otherwise night mode follows the
     * settings draft's colour scheme when one exists, then the saved one, then the system theme.
     */
    internal fun updateBacklight() {
        val state = uiState
        val config = uiConfig
        if (state == null || config == null) {
            backlight?.restore()
            return
        }
        val systemDark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val night = resolvedNight(
            scheme = state.settingsDraft?.colorScheme ?: state.settings.colorScheme,
            systemDark = systemDark
        )
        // The window counts as fullscreen only when it is not in multi-window, PiP or floating
        // mode and its current bounds equal the maximum bounds.
        val fullscreen = !isInMultiWindowMode && !isInPictureInPictureMode && !window.isFloating &&
            windowManager.currentWindowMetrics.bounds == windowManager.maximumWindowMetrics.bounds
        // A change from null to true is not a wake; only false to true restarts the idle timer.
        val wakeFromIdle = lastFullscreen == false && fullscreen
        lastFullscreen = fullscreen
        if (wakeFromIdle) restartIdleTimer()
        backlight?.update(
            mode = state.settings.dimBacklight,
            night = night,
            eligible = activityResumed && windowFocused && fullscreen && !idleBlocked(state),
            idle = idleExpired,
            percent = config.themed(night).float("behavior.dimBacklightPercent")
        )
    }

    private fun reloadIdleTimeout(config: UiConfig) {
        // The setting is in seconds, so 45 becomes 45000 ms.
        idleTimeoutMillis = config.long("behavior.idleTimeoutSeconds") * 1_000L
    }

    private companion object {
        const val DEFAULT_IDLE_TIMEOUT_MILLIS = 30_000L
        const val SYSTEM_BAR_REHIDE_DELAY_MS = 250L
        const val STORAGE_RETRY_MILLIS = 2_000L
        const val STARTUP_LOG_TAG = "RiffStartup"
        /**
         * 160 dpi is the Android baseline at which one dp equals one pixel.
         */
        const val DENSITY_DEFAULT_DPI = 160.0f
    }
}
