/*
 * Three composable controls share one pattern: a remembered MutableInteractionSource is handed to
 * both the click handler and focusable, so a press and keyboard focus each feed local state that
 * picks colors and decides whether RiffStateOutline is drawn. Semantics are set by hand on each
 * Box: description, role, selected or toggle state, and disabled. disabledBackgroundFlipBlocker is
 * chained before the click handling. RiffIconButton shows an icon or one line of text over an
 * optional selection circle. ChoiceTarget wraps caller content as a button or checkbox.
 * RiffControl is a panel with a tinted rounded background and a stroke.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Builds an icon button whose icon color, focus outline and selection circle follow pressed,
 * focused, selected and enabled state, with an optional haptic long click.
 */
@Composable
internal fun RiffIconButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    appearanceEnabled: Boolean? = null,
    artworkBackdrop: Boolean = false,
    squareViewport: Boolean = true,
    contentPadding: Dp = BUTTON_CONTENT_PADDING_DP.dp,
    wide: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onLongClickLabel: String? = null,
    text: String? = null,
    focusable: Boolean = true,
) {
    val config = LocalRiffConfig.current
    val palette = LocalRiffPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val haptic = LocalHapticFeedback.current
    // True only while a press is in progress on the shared interaction source, so it drops back to
    // false as soon as the press ends.
    val active by interactionSource.collectIsPressedAsState()
    // Written only by onFocusChanged below; remember keeps it across recompositions.
    var focused by remember { mutableStateOf(false) }
    // Checked in order, so the first match wins. If appearanceEnabled is false, the icon is always
    // inactive. A null value falls back to enabled. A true value skips the disabled color, so with
    // enabled false and selected true the icon is primary. Focus beats press and selection.
    val iconColor = when {
        appearanceEnabled == false -> Color(palette.inactiveIcon)
        appearanceEnabled == null && !enabled -> Color(palette.disabledIcon)
        focused -> Color(palette.onPrimary)
        active || selected -> Color(palette.primary)
        else -> Color(palette.text)
    }
    val stateShape = RoundedCornerShape(12.dp)
    // For example, label "Shuffle" when selected and disabled reads "Shuffle; selected;
    // unavailable".
    val actionLabel = buildString {
        append(label)
        if (selected) append("; selected")
        if (!enabled) append("; unavailable")
    }
    // Recomputed from enabled on each recomposition and chained in ahead of the click handler.
    val flipBlocker = disabledBackgroundFlipBlocker(enabled)
    Box(
        modifier = modifier
            .semantics {
                contentDescription = actionLabel
                role = Role.Button
                this.selected = selected
                // Marks the node disabled for accessibility services, while enabled = false on
                // combinedClickable below stops activation.
                if (!enabled) disabled()
            }
            .onFocusChanged { focused = it.isFocused }
            .then(flipBlocker)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onLongClickLabel = onLongClickLabel,
                onLongClick = onLongClick?.let {
                    // The wrapper is remembered against both haptic and the callback, so a new
                    // lambda is built only when either one changes.
                    remember(haptic, it) {
                        {
                            // The haptic feedback fires before the caller's handler runs.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            it()
                        }
                    }
                },
                onClick = onClick,
            ).focusable(enabled && focusable, interactionSource),
        contentAlignment = Alignment.Center,
    ) {
        // The outline appears only when the button is enabled, and it is emitted before the
        // content so it sits beneath the icon.
        if (enabled && (focused || active)) {
            // An artwork backdrop always forces the uncontrolled outline; otherwise the value
            // inherited from LocalRiffUncontrolledBackground decides.
            val outlineClip = if (artworkBackdrop) true else LocalRiffUncontrolledBackground.current
            RiffStateOutline(
                modifier = Modifier.matchParentSize(),
                color = Color(palette.focusRing),
                shape = stateShape,
                width = 3.dp,
                surround = outlineClip,
            )
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.Center,
        ) {
            // Constraints are measured after contentPadding. For example, a 64×48 dp button with
            // 10 dp padding leaves 44×28, so the circle is 28 dp.
            val targetSize = minOf(maxWidth, maxHeight)
            if (selected) {
                val isTransportCircle = if (artworkBackdrop) true else LocalRiffUncontrolledBackground.current
                SelectedControlCircle(Modifier.size(targetSize), enabled, isTransportCircle)
            }
            // When text is given it replaces the icon entirely; icon is then not read.
            if (text != null) {
                RiffText(
                    value = text,
                    sizeSp = config.float("typography.mixedButtonMinFontSize"),
                    color = iconColor.toArgb(),
                    softWrap = false,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    artworkBackdrop = artworkBackdrop,
                )
            } else {
                // The halo is black at night and white by day, and it is applied only over an
                // artwork or uncontrolled background; otherwise null is passed.
                RiffIcon(
                    iconDrawableName(icon),
                    iconColor,
                    Modifier.fillMaxSize().contrastHalo(
                        if (if (artworkBackdrop) true else LocalRiffUncontrolledBackground.current)
                            (if (config.night) Color.Black else Color.White) else null,
                    ),
                    squareViewport,
                )
            }
        }
    }
}
/**
 * Wraps arbitrary content as a focusable choice. As a checkbox it exposes an on/off toggle state;
 * otherwise it is a selectable button. A selection circle is drawn behind the content.
 */
@Composable
internal fun ChoiceTarget(
    description: String,
    selected: Boolean,
    enabled: Boolean,
    wide: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    checkbox: Boolean = false,
    content: @Composable () -> Unit,
) {
    val palette = LocalRiffPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val active by interactionSource.collectIsPressedAsState()
    var focused by remember { mutableStateOf(false) }
    val stateShape = RoundedCornerShape(12.dp)
    val flipBlocker = disabledBackgroundFlipBlocker(enabled)
    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                // Checkboxes report toggleableState and buttons report selected; only one of the
                // two is ever set, so screen readers announce the right kind of choice.
                role = if (checkbox) Role.Checkbox else Role.Button
                if (checkbox) {
                    toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
                } else {
                    this.selected = selected
                }
                if (!enabled) disabled()
            }
            .onFocusChanged { focused = it.isFocused }
            .then(flipBlocker)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = if (checkbox) Role.Checkbox else Role.Button,
                onClick = onClick,
            ).focusable(enabled, interactionSource),
        contentAlignment = Alignment.Center,
    ) {
        // Keep exclusive and multiple-choice controls on the same shared focus-state
        // renderer as the keyboard-accessible icon buttons and rows.
        if (enabled && (focused || active)) {
            // No uncontrolled flag is passed here, so the outline uses RiffStateOutline's own
            // default.
            RiffStateOutline(
                modifier = Modifier.matchParentSize(),
                color = Color(palette.focusRing), shape = stateShape, width = 3.dp,
            )
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(BUTTON_CONTENT_PADDING_DP.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The circle size is the smaller side left after the fixed 10 dp padding, which keeps
            // it round in non-square targets.
            if (selected) {
                SelectedControlCircle(
                    Modifier.size(minOf(maxWidth, maxHeight)), enabled,
                )
            }
            // Content is emitted after the circle, so it draws on top of it.
            content()
        }
    }
}
/**
 * A panel-style row control. Its background tint, stroke width and stroke color all follow the
 * selected, pressed and focused state. It supports an optional haptic long click and tells its
 * content whether it is enabled.
 */
@Composable internal fun RiffControl(
    description: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onLongClickLabel: String? = null,
    contentPadding: Dp = BUTTON_CONTENT_PADDING_DP.dp,
    content: @Composable () -> Unit,
) {
    val config = LocalRiffConfig.current
    val palette = LocalRiffPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val active by interactionSource.collectIsPressedAsState()
    var focused by remember { mutableStateOf(false) }
    // Any one of the three states switches the background from surface to selected.
    val highlighted = selected || active || focused
    val shape = RoundedCornerShape(config.float("geometry.cornerRadius").dp)
    // panelAlpha is read as a 0–255 integer. For example, 204 gives an alpha of 0.8 on either
    // color.
    val backgroundColor = Color(if (highlighted) palette.selected else palette.surface)
        .copy(alpha = config.int("shape.panelAlpha") / 255f)
    // Focus or press always gives a 3 dp stroke. Selection uses the now-playing border width, and
    // the resting state uses the panel stroke, which may be configured to zero.
    val focusStrokeWidth = when {
        focused || active -> 3.dp
        selected -> config.float("geometry.nowPlayingBorder").dp
        else -> config.float("shape.panelStrokeDp").dp
    }
    val haptic = LocalHapticFeedback.current
    val flipBlocker = disabledBackgroundFlipBlocker(enabled)
    // combinedClickable is used only when a long-click handler exists; otherwise a plain clickable
    // with the same source and role is used.
    val clickModifier = if (onLongClick != null) {
        // Remembered against haptic and the callback, the same way as in RiffIconButton.
        val guardedLongClick = remember(haptic, onLongClick) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongClick()
            }
        }
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onLongClickLabel = onLongClickLabel,
            onLongClick = guardedLongClick,
            onClick = onClick,
        )
    } else {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    }
    // The clip comes before the background, so the fill follows the rounded corners. The flip
    // blocker and click handler are chained after the background.
    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                role = Role.Button
                this.selected = selected
                if (!enabled) disabled()
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(backgroundColor)
            .then(flipBlocker)
            .then(clickModifier)
            .focusable(enabled, interactionSource),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Descendants can read LocalRiffControlEnabled to match this control's enabled state
            // without being passed it.
            CompositionLocalProvider(LocalRiffControlEnabled provides enabled) {
                content()
            }
        }
        // A zero resting stroke hides the outline until the control is selected, pressed or
        // focused. It is drawn after the content so it stays on top, using the focus-ring color
        // while focused or pressed and the outline color otherwise.
        if (enabled && focusStrokeWidth > 0.dp) {
            RiffStateOutline(
                Modifier.matchParentSize(),
                if (focused || active) Color(palette.focusRing) else Color(palette.outline),
                shape, focusStrokeWidth,
            )
        }
    }
}
