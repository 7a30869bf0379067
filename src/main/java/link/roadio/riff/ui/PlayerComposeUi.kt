/*
 * Draws the player UI for one PlayerUiState snapshot. It picks night or day mode, resolves the
 * config for the current width and builds the palette. Config, palette, dispatch and two screen
 * flags are published as composition locals, and the screen named by state.screen is drawn beneath
 * the dialogs. SafeContent is a full-size wrapper that keeps content clear of system bars and
 * cutouts, and CalibrationHost embeds a classic View. Both read those locals, so they must run
 * inside the provider that PlayerComposeUi sets up.
 */
package link.roadio.riff.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun PlayerComposeUi(
    state: PlayerUiState,
    config: UiConfig,
    calibrationSession: CalibrationSessionState,
    hostContext: Context,
    releaseIdentity: ReleaseIdentity = ReleaseIdentity.fromBuildConfig(),
    releaseAgeWarningVisible: Boolean = false,
    onAcknowledgeReleaseAge: () -> Unit = {},
    dispatch: (PlayerUiAction) -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    // A non-null settings draft overrides the saved colour scheme, so a scheme being edited shows
    // at once.
    val activeMode = state.settingsDraft?.colorScheme ?: state.settings.colorScheme
    val nightMode = resolvedNight(activeMode, systemDark)
    val density = LocalDensity.current.density
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // constraints.maxWidth is in pixels, so dividing by density gives dp; for example, 1080 px
        // at density 2.625 gives about 411.4 dp.
        val screenWidthDp = constraints.maxWidth / density
        // Keyed on all three inputs, so the config is resolved again only when one of them
        // changes, such as a width change on rotation or a theme switch.
        val resolvedConfig = remember(config, screenWidthDp, nightMode) {
            config.resolved(screenWidthDp, nightMode)
        }
        val palette = if (nightMode) UiPalette.night(resolvedConfig) else UiPalette.day(resolvedConfig)
        // Uncontrolled background is true only on PLAYBACK, while background flip is active on
        // both PLAYBACK and MAIN.
        CompositionLocalProvider(
            LocalRiffConfig provides resolvedConfig,
            LocalRiffPalette provides palette,
            LocalRiffDispatch provides dispatch,
            LocalRiffUncontrolledBackground provides (state.screen == PlayerScreen.PLAYBACK),
            LocalBackgroundFlipActive provides (state.screen == PlayerScreen.PLAYBACK || state.screen == PlayerScreen.MAIN),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(palette.background)),
                contentAlignment = Alignment.TopStart,
            ) {
                // HIERARCHY and AZ_SEARCH share one screen, and SETTINGS and SETTINGS_MORE differ
                // only by showMore.
                when (state.screen) {
                    PlayerScreen.PLAYBACK -> PlaybackScreen(state, nightMode)
                    PlayerScreen.MAIN -> MainScreen(state, releaseIdentity)
                    PlayerScreen.HIERARCHY, PlayerScreen.AZ_SEARCH -> HierarchyScreen(state)
                    PlayerScreen.AI -> AiScreen(state, nightMode)
                    PlayerScreen.AI_ACTIONS -> AiActionsScreen(state)
                    PlayerScreen.SETTINGS -> SettingsScreen(state, showMore = false)
                    PlayerScreen.SETTINGS_MORE -> SettingsScreen(state, showMore = true)
                    PlayerScreen.SAF_GRANTS -> SafGrantScreen(state)
                    PlayerScreen.DATA_STORAGE -> DataStorageScreen(state)
                    PlayerScreen.ROW_ACTIONS -> RowActionsScreen(state)
                    PlayerScreen.PLAYLIST_SELECTOR -> PlaylistSelectorScreen(state)
                    PlayerScreen.CALIBRATION -> CalibrationHost(calibrationSession, hostContext)
                    PlayerScreen.SCREEN_DIAGONAL -> ScreenDiagonalScreen(hostContext)
                }
                // A pending SAF listing warning suppresses the regular dialogs.
                if (state.safListingBugWarning == null) {
                    AppDialogs(state)
                }
                // The release-age dialog takes priority but appears only on MAIN. While it shows,
                // a pending SAF warning waits, and AppDialogs stay hidden as long as that warning
                // exists.
                if (releaseAgeWarningVisible && state.screen == PlayerScreen.MAIN) {
                    RiffModalDialog(
                        title = releaseIdentity.ageWarningTitle,
                        confirmation = RiffDialogAction(
                            label = "OK",
                            onClick = onAcknowledgeReleaseAge,
                        ),
                        message = releaseIdentity.ageWarningMessage,
                    )
                } else {
                    state.safListingBugWarning?.let { warning ->
                        val onAcknowledge = remember(dispatch) {
                            { dispatch(PlayerUiAction.AcknowledgeSafListingBug) }
                        }
                        RiffModalDialog(
                            title = warning.title,
                            confirmation = RiffDialogAction(
                                label = "OK",
                                onClick = onAcknowledge,
                            ),
                            message = warning.message,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun SafeContent(
    background: Color,
    tag: String,
    onBackgroundTap: (() -> Unit)? = null,
    safeInsets: WindowInsets? = null,
    underlay: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // A null onBackgroundTap adds an empty Modifier, so the background then takes no taps.
    Box(
        Modifier
            .fillMaxSize()
            .background(background)
            .then(onBackgroundTap?.let { Modifier.backgroundFlipTap(it) } ?: Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // The underlay sits in the outer box, so it fills the whole area, including under the
        // bars, and is drawn behind the padded content.
        underlay?.invoke()
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(safeInsets ?: WindowInsets.systemBars.union(WindowInsets.displayCutout))
                .padding(uiDimension("screenEdgeMargin"))
                .testTag(tag),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

@Composable
fun CalibrationHost(session: CalibrationSessionState, hostContext: Context) {
    val dispatch = LocalRiffDispatch.current
    val palette = LocalRiffPalette.current
    // The factory runs once, using hostContext and not the factory's own context, and it captures
    // session, onCancel and onAccept at that point. Each recomposition runs update, which
    // refreshes only the drawable resolver and the palette.
    AndroidView(
        factory = { _ ->
            CalibrationScreenView(
                context = hostContext,
                session = session,
                palette = palette,
                drawable = { name -> UiDrawableRegistry.drawable(hostContext, name) },
                onCancel = { dispatch(PlayerUiAction.CancelCalibration) },
                onAccept = { firstValue, secondValue ->
                    dispatch(PlayerUiAction.AcceptCalibration(firstValue, secondValue))
                },
            )
        },
        modifier = Modifier.fillMaxSize().testTag("screen:CALIBRATION"),
        update = { view ->
            view.drawable = { name -> UiDrawableRegistry.drawable(hostContext, name) }
            view.palette = palette
        },
    )
}
