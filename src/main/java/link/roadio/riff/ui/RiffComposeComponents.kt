/*
 * Supplies the composition locals, the background flip tap gesture, and the text, icon and
 * dimension helpers that the Riff Compose UI builds on. Config, palette and action sink come from
 * static composition locals, so an ancestor must provide them before any helper here reads them.
 * Text and icons switch to the palette's disabled icon color when the enabled local is false. The
 * tap gesture collects facts per pointer event and passes them to a pure eligibility check, and
 * the blocker modifier absorbs taps on disabled controls while background flip is active.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Reading any of the error-default locals without a provider throws at composition time; being
 * static, a change in the provided value recomposes everything below the provider rather than only
 * its readers.
 */
val LocalRiffConfig: ProvidableCompositionLocal<UiConfig> = staticCompositionLocalOf<UiConfig> { error("Riff UiConfig is not installed") }
/**
 * Defaults to false, so text uses the default family and weight rules unless a scope opts into
 * chrome styling.
 */
val LocalRiffChromeText: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
val LocalRiffPalette: ProvidableCompositionLocal<UiPalette> = staticCompositionLocalOf<UiPalette> { error("Riff palette is not installed") }
internal val LocalRiffDispatch: ProvidableCompositionLocal<(PlayerUiAction) -> Unit> = staticCompositionLocalOf<(PlayerUiAction) -> Unit> { error("Riff action sink is not installed") }
/**
 * Defaults to false, which makes disabledBackgroundFlipBlocker return a plain Modifier.
 */
val LocalBackgroundFlipActive: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Fires onTap only for a single-pointer, unconsumed press that stays inside the bounds and within touch slop.
fun Modifier.backgroundFlipTap(onTap: () -> Unit): Modifier =
    pointerInput(onTap) {
        // Read once per pointerInput block; because onTap is the key, a new lambda instance
        // restarts the whole block.
        val touchSlopPx = viewConfiguration.touchSlop
        val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
        awaitEachGesture {
            // Listening in the Final pass lets children see and consume events first, and
            // requireUnconsumed skips any press a child already consumed.
            val down = awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Final)
            var multiplePointers = false
            var cancelled = false
            var maximumDistancePx = 0f
            var event = awaitPointerEvent(PointerEventPass.Final)
            while (true) {
                val current = event.changes.firstOrNull { it.id == down.id }
                // These flags are sticky: once a second pointer was down, lifting it later does
                // not restore eligibility.
                multiplePointers = multiplePointers || event.changes.count { it.pressed } > 1
                // Consumption of any change in any event, including the final up, cancels the tap.
                cancelled = cancelled || event.changes.any { it.isConsumed }
                if (current == null) {
                    // The tracked pointer dropped out of the event, which counts as a cancel.
                    cancelled = true
                } else {
                    // Keeps the largest drift, not the end distance: with an 8 px slop, moving 20
                    // px away and back still yields 20 and rejects the tap.
                    maximumDistancePx = max(maximumDistancePx, (current.position - down.position).getDistance())
                    // Bounds are the modified element's size in local pixels, with edges
                    // inclusive.
                    val inside = current.position.x in 0f..size.width.toFloat() &&
                        current.position.y in 0f..size.height.toFloat()
                    cancelled = cancelled || !inside
                    // Ignoring consumption here ensures the gesture still ends on this up; a
                    // consumed up was already recorded as cancelled above.
                    if (current.changedToUpIgnoreConsumed()) {
                        // With a 500 ms long-press timeout, a 120 ms press passes and a 500 ms
                        // press does not.
                        val elapsedMillis = current.uptimeMillis - down.uptimeMillis
                        if (
                            backgroundFlipTapEligible(
                                cancelled = cancelled,
                                multiplePointers = multiplePointers,
                                maximumDistancePx = maximumDistancePx,
                                elapsedMillis = elapsedMillis,
                                touchSlopPx = touchSlopPx,
                                longPressTimeoutMillis = longPressTimeoutMillis,
                            )
                        ) {
                            onTap()
                        }
                        // The gesture ends on the tracked pointer's up whether or not onTap fired.
                        return@awaitEachGesture
                    }
                }
                // Ends the gesture once every pointer is up, covering the case where the tracked
                // pointer vanished without an up being seen.
                if (event.changes.none { it.pressed }) return@awaitEachGesture
                event = awaitPointerEvent(PointerEventPass.Final)
            }
        }
    }

// Swallows taps on disabled controls so they don't fall through to the background flip.
@Composable
fun disabledBackgroundFlipBlocker(enabled: Boolean): Modifier {
    // Returns an empty Modifier while the control is enabled or no background flip is active.
    if (enabled || !LocalBackgroundFlipActive.current) return Modifier
    return Modifier.pointerInput(Unit) {
        // detectTapGestures consumes the press, so backgroundFlipTap sees a consumed change and
        // cancels; the empty long-press handler absorbs long presses as well.
        detectTapGestures(onTap = {}, onLongPress = {})
    }
}

/**
 * Family precedence is monospace, then chrome config, then default; weight precedence is bold,
 * then chrome config weight for non-monospace, then medium, then normal. For example, chrome and
 * monospace together give Monospace with Normal weight unless medium or bold is set.
 */
@Composable
fun riffTextStyle(
    sizeSp: Float,
    color: Int,
    medium: Boolean = false,
    monospace: Boolean = false,
    chrome: Boolean = LocalRiffChromeText.current,
    textAlign: TextAlign = TextAlign.Start,
    bold: Boolean = false,
): TextStyle {
    val config = LocalRiffConfig.current
    val family = when {
        monospace -> FontFamily.Monospace
        // Any config value other than serif or monospace falls to SansSerif, not Default.
        chrome -> when (config.string("typography.topBarFontFamily")) {
            "serif" -> FontFamily.Serif
            "monospace" -> FontFamily.Monospace
            else -> FontFamily.SansSerif
        }
        else -> FontFamily.Default
    }
    val weight = when {
        bold -> FontWeight.Bold
        // FontWeight rejects values outside 1..1000, so the config integer must lie in that range.
        chrome && !monospace -> FontWeight(config.int("typography.topBarFontWeight"))
        medium -> FontWeight.Medium
        else -> FontWeight.Normal
    }
    // When disabled, the caller's color is ignored in favor of the palette's disabled icon color.
    val disabled = !LocalRiffControlEnabled.current
    return TextStyle(
        color = Color(if (disabled) LocalRiffPalette.current.disabledIcon else color),
        fontSize = sizeSp.sp,
        fontWeight = weight,
        fontFamily = family,
        textAlign = textAlign,
    )
}

@Composable
fun RiffText(
    value: String,
    sizeSp: Float,
    color: Int,
    modifier: Modifier = Modifier,
    medium: Boolean = false,
    monospace: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    artworkBackdrop: Boolean = false,
    bold: Boolean = false,
    fixedLabel: Boolean = false,
) {
    val config = LocalRiffConfig.current
    val maxStringLength = config.int("behavior.maxStringLength")
    // Recomputes only when the text, limit or fixedLabel changes; fixedLabel skips bounding
    // entirely.
    val bounded = remember(value, maxStringLength, fixedLabel) {
        if (fixedLabel) value else boundedUiText(value, maxStringLength)
    }
    // Maps text alignment to box alignment; Start, Left and Justify all fall to CenterStart.
    val alignment = when (textAlign) {
        TextAlign.Center -> Alignment.Center
        TextAlign.End, TextAlign.Right -> Alignment.CenterEnd
        else -> Alignment.CenterStart
    }
    Box(modifier, contentAlignment = alignment) {
        // Semantics carry the full value, so accessibility reads the text even when the displayed
        // form is bounded.
        val measuredModifier = Modifier.fillMaxWidth().semantics { contentDescription = value }
        val style = riffTextStyle(
            sizeSp = sizeSp,
            color = color,
            medium = medium,
            monospace = monospace,
            textAlign = textAlign,
            bold = bold,
        )
        GlyphBackdropText(
            value = bounded,
            style = style,
            modifier = measuredModifier,
            backdropColor = if (artworkBackdrop || LocalRiffUncontrolledBackground.current) {
                if (config.night) Color.Black else Color.White
            } else {
                null
            },
            maxLines = maxLines,
            softWrap = softWrap,
        )
    }
}

/**
 * Decorative image with no content description; Fit keeps the aspect ratio, FillBounds stretches,
 * and a disabled state replaces the tint.
 */
@Composable
fun RiffIcon(
    drawableName: String,
    tint: Color,
    modifier: Modifier = Modifier,
    squareViewport: Boolean = true,
) {
    val resource = UiDrawableRegistry.resourceId(drawableName)
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier,
        contentScale = if (squareViewport) ContentScale.Fit else ContentScale.FillBounds,
        colorFilter = ColorFilter.tint(
            if (LocalRiffControlEnabled.current) tint else Color(LocalRiffPalette.current.disabledIcon),
        ),
    )
}

/**
 * Cropped to fill its bounds, with no tint and no disabled-state handling.
 */
@Composable
fun RiffDrawable(drawableName: String, contentDescription: String, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(UiDrawableRegistry.resourceId(drawableName)),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * For example, wide = false reads geometry.ratingTargetNarrow.
 */
@Composable
fun settingsTarget(wide: Boolean): Dp =
    uiDimension(if (wide) "ratingTarget" else "ratingTargetNarrow")

@Composable
fun uiDimension(key: String): Dp =
    Dp(LocalRiffConfig.current.float("geometry.$key"))

@Composable
fun uiTextSize(key: String): Float =
    LocalRiffConfig.current.float("typography.$key")

/**
 * Each getter reads config on every access during composition; nothing is cached.
 */
val TOP_BAR_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.topBarHeight")
val TILE_GAP_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.targetSpacingMin")
val AI_CANVAS_TEXT_INSET_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.aiStatusInset")
val ROW_GAP_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.listRowGap")
val SELECTOR_ROW_HEIGHT_WIDE_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.listRowHeight")
val SELECTOR_ROW_HEIGHT_NARROW_DP: Float @Composable get() = LocalRiffConfig.current.float("geometry.listRowHeightTwoTier")
/**
 * All four conditions must hold; slop is inclusive and timeout exclusive, so with slop 8 a drift
 * of exactly 8 passes while elapsed equal to the timeout fails.
 */
fun backgroundFlipTapEligible(
    cancelled: Boolean,
    multiplePointers: Boolean,
    maximumDistancePx: Float,
    elapsedMillis: Long,
    touchSlopPx: Float,
    longPressTimeoutMillis: Long,
): Boolean =
    !cancelled &&
        !multiplePointers &&
        maximumDistancePx <= touchSlopPx &&
        elapsedMillis < longPressTimeoutMillis
/**
 * Fixed layout values not read from config.
 */
const val MAIN_LABEL_HEIGHT_DP = 58f
const val BUTTON_CONTENT_PADDING_DP = 10f
const val BREADCRUMB_BUTTON_CONTENT_PADDING_DP = 15f
const val PLAYBACK_TITLE_ARTIST_GAP_DP = 16f
const val PLAYBACK_ARTIST_ALBUM_GAP_DP = 12f
const val PLAYBACK_ALBUM_CHAPTER_GAP_DP = 8f
const val BREADCRUMB_TEXT_SP = 32f

/**
 * Fixed user-facing strings, not drawn from config.
 */
const val AI_CANVAS_ADVISORY = "AI can make mistakes."
const val ROW_ACTIONS_AI_ADVISORY =
    "Changing a book to Music manually does not make it available for AI recommendations."
const val AI_WIDE_MIN_CONTROLS_WIDTH_DP = 480f
const val AI_PLAY_MIN_DP = 76f
const val AI_CHOICE_MIN_DP = 64f
