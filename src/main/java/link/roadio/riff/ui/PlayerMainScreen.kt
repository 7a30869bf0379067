/*
 * Renders the player's main screen: a top bar with a flip action and a settings action, a centred
 * grid of category tiles sized to the viewport, and an optional diagonal release label drawn on
 * top. MainScreen reads the palette, config and dispatcher from composition locals, and
 * CategoryTile reads them again itself. A tile tap becomes either a content-mode toggle or a
 * category-open action. The grid scrolls vertically, and each row horizontally, only when the
 * computed tile size overflows the viewport. RightAlignedStrip is a separate helper that pins a
 * row of controls to the right edge.
 */
package link.roadio.riff.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.minOf
import link.roadio.riff.player.core.settings.SettingsEntry

@Composable
fun MainScreen(state: PlayerUiState, releaseIdentity: ReleaseIdentity) {
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    val dispatch = LocalRiffDispatch.current
    SafeContent(
        background = Color(palette.selectBackground),
        tag = "screen:MAIN",
        onBackgroundTap = { dispatch(PlayerUiAction.TogglePlaybackSurface) },
        underlay = { RiffStatusOverlay(mainStatusLine(state)) }
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            val wide = LocalRiffConfig.current.wide
            // Both layouts hold seven slots: wide uses rows of 4 and 3, narrow uses rows of 2, 2,
            // 2 and 1. The widest row sets the column count and the list size sets the row count.
            val counts = if (wide) listOf(4, 3) else listOf(2, 2, 2, 1)
            Column(Modifier.fillMaxSize()) {
                RiffTopBar(
                    listOf(TopActionSpec("flip", "Switch to playback", action = PlayerUiAction.TogglePlaybackSurface)),
                    trailing = TopActionSpec(
                        "settings",
                        when (state.settingsEntry) {
                            // This when has no else branch, so a new SettingsEntry value needs a
                            // label here before it compiles.
                            SettingsEntry.PRESS -> "Settings"
                            SettingsEntry.LONG_PRESS -> "Settings; hold to open"
                            SettingsEntry.RECOVERY_HOLD -> "Settings; motion input unavailable; hold to open"
                            SettingsEntry.BLOCKED -> "Settings unavailable while restricted"
                        },
                        state.settingsEntry != SettingsEntry.BLOCKED,
                        PlayerUiAction.OpenSettings,
                        onLongClick = when (state.settingsEntry) {
                            // Only LONG_PRESS and RECOVERY_HOLD get a hold action; PRESS and
                            // BLOCKED pass null.
                            SettingsEntry.LONG_PRESS -> PlayerUiAction.OpenSettingsLongPress
                            SettingsEntry.RECOVERY_HOLD -> PlayerUiAction.OpenSettingsRecovery
                            else -> null
                        },
                        onLongClickLabel = if (state.settingsEntry == SettingsEntry.RECOVERY_HOLD) {
                            "Hold to open Settings with unavailable motion input"
                        } else {
                            "Hold to open Settings"
                        }
                    ),
                    wide = wide
                )
                // weight(1f) gives the grid whatever height the top bar leaves, and maxWidth and
                // maxHeight below measure that area.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).testTag("main:grid-viewport")) {
                    val spacing = uiDimension("targetSpacingMin")
                    val density = LocalDensity.current
                    // The tile side comes back as a plain number of dp and is wrapped with .dp, so
                    // it and spacing share units in the row width sums below.
                    val tile = MainGridGeometry.tileSideDp(
                        viewportWidthDp = maxWidth.value,
                        viewportHeightDp = maxHeight.value,
                        columnCount = counts.max(),
                        rowCount = counts.size,
                        requestedTileDp = config.float("geometry.mainCategoryTileSide"),
                        gapDp = spacing.value,
                        density = density.density
                    ).dp
                    // Scroll vertically only when the full grid does not fit the available height.
                    val scrollModifier = if (with(density) {
                            // The check is done in whole pixels, each term rounded on its own. For
                            // example, tile 150px, spacing 12px and 4 rows give 600 + 36 = 636,
                            // which exceeds a 600px maxHeight and turns on scrolling.
                            tile.roundToPx() * counts.size + spacing.roundToPx() * (counts.size - 1)
                        } > constraints.maxHeight
                    ) {
                        Modifier.verticalScroll(rememberScrollState())
                    } else {
                        Modifier
                    }
                    Column(
                        Modifier.fillMaxSize().then(scrollModifier),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The index is shared across rows, so slots are numbered continuously. In
                        // the narrow layout the third row starts at index 4 and the last row holds
                        // index 6.
                        var childIndex = 0
                        counts.forEachIndexed { rowIndex, columns ->
                            val rowWidth = tile * columns + spacing * (columns - 1)
                            Row(
                                Modifier.fillMaxWidth().then(
                                    if (rowWidth > this@BoxWithConstraints.maxWidth) Modifier.horizontalScroll(rememberScrollState()) else Modifier
                                ),
                                horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.Top
                            ) {
                                repeat(columns) {
                                    // A missing child leaves its slot empty but still advances the
                                    // index, so later rows keep their fixed positions. spacedBy
                                    // then centres the tiles that remain.
                                    state.root.children.getOrNull(childIndex)?.let { item ->
                                        CategoryTile(item, tile, state.contentMode, state.aiDataReady)
                                    }
                                    childIndex++
                                }
                            }
                            // Spacers go only between rows, which matches the (rows - 1) spacing
                            // term in the fit check above.
                            if (rowIndex != counts.lastIndex) {
                                Spacer(Modifier.height(spacing))
                            }
                        }
                    }
                }
            }
            // This is placed after the Column in the same Box, so the label is drawn over the
            // grid. A null label draws nothing.
            releaseIdentity.announcementLabel?.let { ReleaseAnnouncement(it) }
        }
    }
}

@Composable
fun ReleaseAnnouncement(label: String) {
    val palette = LocalRiffPalette.current
    val density = LocalDensity.current
    // The native Paint measures text in pixels, so 52sp is converted through the current density.
    val fontSizePx = with(density) { 52.sp.toPx() }
    val announcementArgb = Color(palette.text).copy(alpha = 0.32f).toArgb()
    // Keyed on size and colour, so the Paint is rebuilt only when one of them changes, not on
    // every recomposition.
    val paint = remember(fontSizePx, announcementArgb) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = announcementArgb
            textAlign = Paint.Align.CENTER
            textSize = fontSizePx
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
    }
    // Diagonal band across the screen with the label drawn centred on it.
    Canvas(Modifier.fillMaxSize()) {
        // The band is 18% of the shorter side and 1.4 widths long, starting at -0.2 widths so its
        // ends pass the edges after rotation. For example, a 1000x600 canvas gives a 108px band
        // spanning x from -200 to 1200.
        val bandHeight = size.minDimension * 0.18f
        val rotationPivot = center
        // Band and text share one rotation about the centre, so the label stays on the band.
        rotate(-25f, rotationPivot) {
            drawRect(
                color = Color(palette.text).copy(alpha = 0.08f),
                topLeft = Offset(-size.width * 0.2f, center.y - bandHeight / 2f),
                size = Size(size.width * 1.4f, bandHeight)
            )
            // Ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs vertically on center.y. For example, ascent -48 and descent 12 give a
            // baseline of center.y + 18.
            val baseline = center.y - (paint.ascent() + paint.descent()) / 2f
            drawContext.canvas.nativeCanvas.drawText(label, center.x, baseline, paint)
        }
    }
}

@Composable
fun CategoryTile(item: BrowserItem, side: Dp, contentMode: ContentMode, aiDataReady: Boolean) {
    val palette = LocalRiffPalette.current
    val dispatch = LocalRiffDispatch.current
    // The AI category is disabled until its data is ready and always disabled in audiobook mode,
    // on top of the item's own enabled flag.
    val disabled = !item.enabled ||
        (item.id == "category:ai" && !aiDataReady) ||
        (contentMode == ContentMode.AUDIOBOOK && item.id == "category:ai")
    val hierarchyRoot = HierarchyRoot.entries.firstOrNull { it.categoryId == item.id }
    // The label comes from a HierarchyRoot whose categoryId matches, adjusted for the content
    // mode. If none matches, the item's own label is used.
    val label = hierarchyRoot?.labelFor(contentMode) ?: item.label
    val description = if (item.id == "category:ai") "AI mood selection" else label
    RiffControl(
        description = description,
        modifier = Modifier.requiredSize(side).alpha(if (disabled) LocalRiffConfig.current.int("behavior.azDisabledAlpha") / 255f else 1f),
        enabled = !disabled,
        selected = item.id == "category:books" && contentMode == ContentMode.AUDIOBOOK,
        onClick = { dispatch(if (item.id == "category:books") PlayerUiAction.ToggleContentMode else PlayerUiAction.OpenCategory(item.id)) }
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            RiffIcon(
                drawableName = iconDrawableName(requireNotNull(item.icon)),
                tint = Color(palette.text),
                modifier = Modifier.size(minOf(LocalRiffConfig.current.float("geometry.mainCategoryIconSide").dp, side - MAIN_LABEL_HEIGHT_DP.dp - 20.dp))
            )
            RiffText(
                label,
                uiTextSize("mixedButtonMinFontSize"),
                palette.text,
                Modifier.fillMaxWidth().height(MAIN_LABEL_HEIGHT_DP.dp),
                true,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

// Keeps the strip scrolled to its end so the content stays aligned to the right.
@Composable
fun RightAlignedStrip(content: @Composable RowScope.() -> Unit) {
    // The outer direction is captured before it is overridden, so the content can get it back
    // below.
    val layoutDirection = LocalLayoutDirection.current
    val scrollState = rememberScrollState()
    // Re-keyed on maxValue, so whenever the content width changes the strip jumps to its end. When
    // nothing overflows, maxValue is 0 and no scroll happens.
    LaunchedEffect(scrollState.maxValue) { scrollState.scrollTo(scrollState.maxValue) }
    BoxWithConstraints(Modifier.fillMaxWidth().height(uiDimension("navTarget"))) {
        // Forcing LTR makes the scroll end and Absolute.Right both mean the physical right edge,
        // even in RTL locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                Modifier
                    .horizontalScroll(scrollState)
                    .widthIn(min = maxWidth)
                    .height(uiDimension("navTarget")),
                horizontalArrangement = Arrangement.Absolute.Right,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Children lay out in the caller's original direction, so only the strip's
                // alignment and scroll are forced to LTR.
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    content()
                }
            }
        }
    }
}
