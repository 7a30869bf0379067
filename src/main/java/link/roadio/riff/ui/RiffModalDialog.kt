/*
 * Shows a modal dialog: a platform Dialog hosting a centered, bordered panel whose title, message,
 * custom content and error text scroll above a fixed row holding a confirm button and an optional
 * cancel button. The caller's density, layout direction, config and palette are read outside the
 * Dialog and provided again inside it, because the Dialog composes its content in its own window.
 * Back press, a tap outside the window and a tap on the padded backdrop around the panel all go
 * through one dismiss callback. That callback runs the cancel action only when dismissal is
 * allowed. Sizes come from named geometry values in the config.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun RiffModalDialog(
    title: String,
    confirmation: RiffDialogAction,
    cancellation: RiffDialogAction? = null,
    message: String? = null,
    errorMessage: String? = null,
    dismissible: Boolean = false,
    testTag: String = "riff:dialog",
    config: UiConfig = LocalRiffConfig.current,
    palette: UiPalette = LocalRiffPalette.current,
    content: @Composable () -> Unit = {}
) {
    // A dismissible dialog must have a cancel action; passing dismissible = true with a null
    // cancellation throws IllegalArgumentException during composition.
    require(!dismissible || cancellation != null)
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // Dismissal needs all three: the dismissible flag, a cancel action, and that action being
    // enabled. For example, dismissible = true with a disabled cancel action turns off both
    // back-press and outside-tap dismissal.
    val canDismiss = dismissible && cancellation != null && cancellation.enabled
    // Keyed on cancellation and canDismiss so the lambda is rebuilt when either changes. The guard
    // inside makes a call do nothing when dismissal is not allowed, so the backdrop tap handler
    // can always call it.
    val dismiss = remember(cancellation, canDismiss) {
        { if (canDismiss) cancellation?.onClick?.invoke() }
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss
        )
    ) {
        // Everything inside the dialog sees the same density, direction, config and palette as the
        // caller, plus LocalRiffChromeText set to true.
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalLayoutDirection provides direction,
            LocalRiffConfig provides config,
            LocalRiffPalette provides palette,
            LocalRiffChromeText provides true
        ) {
            val margin = config.float("geometry.screenEdgeMargin").dp
            val spacing = config.float("geometry.targetSpacingMin").dp
            val shape = RoundedCornerShape(config.float("geometry.cornerRadius").dp)
            // The outer box fills the width and sends taps on the area around the panel to
            // dismiss. Insets for system bars, display cutout and the keyboard, plus the
            // screen-edge margin, keep the panel inside the visible area.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(dismissible, cancellation) {
                        detectTapGestures(onTap = { dismiss() })
                    }
                    .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                    .imePadding()
                    .padding(margin),
                contentAlignment = Alignment.Center
            ) {
                // The panel is at most 420dp wide and no taller than the box's maxHeight after the
                // insets and margin. Long content therefore scrolls instead of pushing the buttons
                // off screen.
                Column(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        // Swallow taps on the panel so they don't reach the outer dismiss handler.
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = {})
                        }
                        .clip(shape)
                        .background(Color(palette.surface))
                        .border(
                            config.float("geometry.nowPlayingBorder").dp,
                            Color(palette.primary),
                            shape
                        )
                        .padding(10.dp)
                        .testTag(testTag)
                ) {
                    // weight(1f, fill = false) lets this text area shrink so the spacer and button
                    // row keep their room, but it never grows past its own content. It scrolls
                    // once its content is taller than the space left.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                    ) {
                        RiffModalText(title)
                        Spacer(Modifier.height(spacing))
                        // A null message draws nothing and adds no spacer; the spacer after the
                        // title is always there.
                        message?.let { RiffModalText(it) }
                        content()
                        errorMessage?.let {
                            Spacer(Modifier.height(spacing))
                            // The error text is marked as an error and as a polite live region, so
                            // accessibility services announce it when it appears or changes.
                            RiffText(
                                it,
                                32f,
                                palette.text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics {
                                        liveRegion = LiveRegionMode.Polite
                                        error(it)
                                    }
                                    .testTag("riff:dialog-error")
                            )
                        }
                    }
                    Spacer(Modifier.height(spacing))
                    // Action buttons are always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // SpaceBetween puts confirm at the left edge and cancel at the right. With
                        // no cancel action, confirm alone sits at the left.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            ModalAction("ok", confirmation)
                            cancellation?.let {
                                Spacer(Modifier.width(spacing))
                                ModalAction("cancel", it)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a dialog action into an icon button sized by the config's navTarget value. Label, enabled
 * state and the click and long-click handlers are passed through unchanged.
 */
@Composable
private fun ModalAction(icon: String, action: RiffDialogAction) {
    val config = LocalRiffConfig.current
    RiffIconButton(
        icon = icon,
        label = action.label,
        modifier = Modifier.size(config.float("geometry.navTarget").dp),
        enabled = action.enabled,
        wide = config.wide,
        onClick = action.onClick,
        onLongClick = action.onLongClick,
        onLongClickLabel = action.onLongClickLabel
    )
}

/**
 * Same 32f size and text colour as RiffModalText, with wrapping on, for callers that style their
 * own text to match dialog text.
 */
@Composable
internal fun riffModalTextStyle(): TextStyle =
    riffTextStyle(32f, LocalRiffPalette.current.text)

/**
 * Full-width dialog text; muted switches from palette.text to the palette.muted colour.
 */
@Composable
fun RiffModalText(value: String, muted: Boolean = false) {
    val palette = LocalRiffPalette.current
    RiffText(
        value,
        32f,
        if (muted) palette.muted else palette.text,
        modifier = Modifier.fillMaxWidth()
    )
}
