/*
 * Draws the AI selection flow: a heatmap canvas where taps choose an arousal and valence point, a
 * title plate that opens an actions screen, and an actions screen offering Play or Add to
 * playlist. AiScreen places the canvas and controls side by side in the wide layout and stacks
 * them otherwise, and canvas taps dispatch SetAiPoint. Config, palette and dispatch come from
 * composition locals, so these composables need those providers above them. Numbers are formatted
 * with Locale.ROOT so decimals always use a dot.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import link.roadio.riff.player.core.selection.AiHeatmapRenderStyle

@Composable
fun AiScreen(state: PlayerUiState, night: Boolean) {
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    val dispatch = LocalRiffDispatch.current
    // The selected arousal and valence feed both the status line and the canvas, so the text and
    // the drawn point show the same values.
    val selection = state.effectiveAiSelection()
    val prefix = if (night) "night" else "day"
    // Keyed on config and the day or night prefix, so the heatmap colours and alpha map are
    // rebuilt only when one of those changes, for example reading ai.heatmapColors.night.topRight
    // at night.
    val heatmapStyle = remember(config, prefix) {
        AiHeatmapRenderStyle(
            topRight = config.color("ai.heatmapColors.$prefix.topRight"),
            bottomRight = config.color("ai.heatmapColors.$prefix.bottomRight"),
            bottomLeft = config.color("ai.heatmapColors.$prefix.bottomLeft"),
            topLeft = config.color("ai.heatmapColors.$prefix.topLeft"),
            alphaMap = config.alphaByteList("ai.heatmapAlphaMap"),
        )
    }
    SafeContent(Color(palette.selectBackground), "screen:AI") {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = LocalRiffConfig.current.wide
            val topReservation = TOP_BAR_DP.dp
            val availableHeight = maxHeight - topReservation - TILE_GAP_DP.dp
            // Status lines are built only when behavior.enableStatusLines is set, and the count
            // falls back to 0 when there is no heatmap. candidateCount takes valence before
            // arousal, while formatAiStatusLine takes arousal first.
            val statusLine = if (config.boolean("behavior.enableStatusLines")) {
                formatAiStatusLine(
                    selection.arousal,
                    selection.valence,
                    state.aiHeatmap?.candidateCount(selection.valence, selection.arousal) ?: 0,
                )
            } else {
                null
            }
            // In the wide layout the square canvas leaves at least 480dp of width for the controls.
            val canvasSize = if (wide) availableHeight.coerceAtMost(maxWidth - AI_WIDE_MIN_CONTROLS_WIDTH_DP.dp).coerceAtLeast(1.dp) else maxWidth
            // A lambda lets the same canvas and status block be placed with a different modifier
            // in each layout branch.
            val heatmapAndStatus: @Composable (Modifier) -> Unit = { modifier ->
                AiCanvasWithStatus(
                    selection = selection,
                    heatmap = state.aiHeatmap,
                    enabled = state.aiDataReady,
                    style = heatmapStyle,
                    letterboxColor = palette.selectBackground,
                    statusText = statusLine,
                    statusTextSp = config.float("behavior.statusLineTextSp"),
                    night = night,
                    onPointChanged = remember(dispatch) { { arousal: Float, valence: Float -> dispatch(PlayerUiAction.SetAiPoint(arousal, valence)) } },
                    modifier = modifier,
                )
            }
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The cancel action returns to the main screen via OpenMain, and the title plate
                // fills the bar's content slot.
                RiffTopBar(listOf(TopActionSpec("cancel", "Cancel AI queue", false, PlayerUiAction.OpenMain)), wide = wide) {
                    AiTitlePlate()
                }
                Spacer(Modifier.height(uiDimension("targetSpacingMin")))
                if (wide) {
                    // weight(1f) gives the row all the height left after the top bar and spacer.
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        heatmapAndStatus(Modifier.size(canvasSize))
                        Spacer(Modifier.width(uiDimension("targetSpacingMin")))
                        // The controls take whatever width the square canvas and spacer leave.
                        AiControls(state, Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // aspectRatio(1f) keeps the canvas square at full width, and the narrow
                        // controls get the leftover height below it.
                        heatmapAndStatus(Modifier.fillMaxWidth().aspectRatio(1f))
                        Spacer(Modifier.height(uiDimension("targetSpacingMin")))
                        AiNarrowControls(state, Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
fun AiTitlePlate() {
    val config = LocalRiffConfig.current
    val palette = LocalRiffPalette.current
    val dispatch = LocalRiffDispatch.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Any font family value other than serif or monospace falls back to sans serif.
    val fontFamily = when (config.string("typography.topBarFontFamily")) {
        "serif" -> FontFamily.Serif
        "monospace" -> FontFamily.Monospace
        else -> FontFamily.SansSerif
    }
    // The plate width is the measured single-line width of "AI" at 32sp plus 30dp of padding.
    // Example: a 40dp measurement gives 70dp before clamping.
    val measuredTitleWidth = with(density) {
        textMeasurer.measure(
            text = AnnotatedString("AI"),
            style = TextStyle(
                fontSize = 32.sp,
                fontWeight = FontWeight(config.int("typography.topBarFontWeight")),
                fontFamily = fontFamily,
            ),
            softWrap = false,
            maxLines = 1,
        ).size.width.toDp() + 30.dp
    }
    // Clamped so the plate is never narrower than the navTarget touch size and never wider than
    // 240dp.
    val titleWidth = measuredTitleWidth.coerceIn(uiDimension("navTarget"), 240.dp)
    // Forcing left to right makes CenterEnd always put the plate at the right edge, whatever the
    // locale direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            RiffControl("AI actions", Modifier.width(titleWidth).height(uiDimension("navTarget")).testTag("ai:title-plate"), onClick = remember(dispatch) { { dispatch(PlayerUiAction.OpenAiActions) } }, contentPadding = 15.dp) {
                RiffText("AI", 32f, palette.text, Modifier.fillMaxSize(), maxLines = 1, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Values have two decimals and the count is padded to width 2. Example: (0.5, -0.25, 7) gives "A
 * 0.50 V -0.25 C  7". The template is filled first, then the whole string is formatted for the
 * count.
 */
fun formatAiStatusLine(arousal: Float, valence: Float, candidateCount: Int): String =
    "A ${"%.02f".format(Locale.ROOT, arousal)} V ${"%.02f".format(Locale.ROOT, valence)} C %2d".format(Locale.ROOT, candidateCount)

@Composable
fun AiActionsScreen(state: PlayerUiState) {
    val palette = LocalRiffPalette.current
    val dispatch = LocalRiffDispatch.current
    SafeContent(Color(palette.selectBackground), "screen:AI_ACTIONS") {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            val wide = LocalRiffConfig.current.wide
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                RiffTopBar(listOf(TopActionSpec("cancel", "Back to AI selection", false, PlayerUiAction.CloseAiActions)), "AI actions", wide = wide)
                listOf(
                    Triple("Play", "play", PlayerUiAction.CreateAiQueue),
                    Triple("Add to playlist…", "plus", PlayerUiAction.OpenAiPlaylistSelector),
                ).forEachIndexed { index, (label, icon, action) ->
                    if (index > 0) Spacer(Modifier.height(ROW_GAP_DP.dp))
                    // Both rows need available storage. Play also needs AI data to be ready, and
                    // Add to playlist needs playlist changes to be allowed with none in progress.
                    val enabled = state.selectedStorageAvailable && (action != PlayerUiAction.CreateAiQueue || state.aiDataReady) && (action != PlayerUiAction.OpenAiPlaylistSelector || (state.playlistMutationsAllowed && !state.playlistMutationInProgress))
                    // Keyed on the action so each row remembers its own click lambda instead of
                    // sharing one.
                    RiffControl(label, Modifier.fillMaxWidth().height(uiDimension("ratingTarget")), enabled, onClick = remember(dispatch, action) { { dispatch(action) } }) {
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            RiffIcon(iconDrawableName(icon), Color(palette.text), Modifier.size(uiDimension("ratingTarget")))
                            RiffText(label, sizeSp = uiTextSize("textTitleList"), color = palette.text, modifier = Modifier.weight(1f).fillMaxHeight(), textAlign = TextAlign.Start)
                        }
                    }
                }
                // The weighted spacer takes up the leftover height below the two rows.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Rounds to two decimals with a dot separator. Example: 0.456f gives "0.46".
 */
fun Float.asAiValue(): String = "%.2f".format(Locale.ROOT, this)
