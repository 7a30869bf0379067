/*
 * Supplies the pieces used to draw a control's selected state. Two composition locals carry
 * whether a halo is wanted and whether a control is enabled. RiffStateOutline draws a bordered
 * box, optionally wrapped in contrastHalo. SelectedControlCircle fills a translucent circle and,
 * when enabled, lays that outline over it.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Whether control outlines draw a contrast halo around themselves. False by default.
 */
val LocalRiffUncontrolledBackground = staticCompositionLocalOf { false }

/**
 * Whether the enclosing control is enabled. True by default.
 */
val LocalRiffControlEnabled = staticCompositionLocalOf { true }

@Composable
fun RiffStateOutline(
    modifier: Modifier,
    color: Color,
    shape: Shape,
    width: Dp,
    surround: Boolean = LocalRiffUncontrolledBackground.current,
) {
    val config = LocalRiffConfig.current
    // Night mode gives a black halo, otherwise white; when surround is false the colour is null
    // and contrastHalo returns the modifier unchanged.
    val surroundColor = if (surround) (if (config.night) Color.Black else Color.White) else null
    // contrastHalo sits before border in the chain, so its drawContent includes the border stroke
    // and the halo follows the border's shape.
    Box(modifier.contrastHalo(surroundColor).border(width, color, shape))
}

@Composable
fun SelectedControlCircle(modifier: Modifier, enabled: Boolean, surround: Boolean = LocalRiffUncontrolledBackground.current) {
    val palette = LocalRiffPalette.current
    Box(modifier.background(
        Color(if (enabled) palette.accentCircle else palette.disabledIcon)
            .copy(alpha = if (enabled) palette.circleActiveAlpha else palette.circlePartialAlpha),
        CircleShape)) {
        // matchParentSize sizes the outline to the circle without changing the Box's measured
        // size; surround is passed on so an explicit argument overrides the local.
        if (enabled) RiffStateOutline(Modifier.matchParentSize(), Color(palette.primary), CircleShape, 2.dp, surround)
    }
}
