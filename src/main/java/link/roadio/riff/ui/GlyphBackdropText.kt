/*
 * Renders text through Compose's BasicText, always ellipsizing any overflow. It applies
 * contrastHalo, with the optional backdrop colour, on top of the caller's modifier.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/** Ellipsized text drawn with a contrast halo for the optional backdrop colour. */
@Composable
fun GlyphBackdropText(
    value: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    backdropColor: Color? = null,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true
) {
    // contrastHalo is chained after the caller's modifier, so it sees the caller's own size and
    // padding. maxLines defaults to Int.MAX_VALUE, so callers cap the line count when they want
    // one.
    BasicText(
        value,
        modifier.contrastHalo(backdropColor),
        style = style,
        overflow = TextOverflow.Ellipsis,
        softWrap = softWrap,
        maxLines = maxLines
    )
}
