/*
 * A block of muted notice text, such as the warning under the data storage list, shown whole
 * (not bounded like other texts); it scrolls when the text is longer than its box.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun RiffNotice(text: String, modifier: Modifier = Modifier) {
    RiffText(
        text,
        uiTextSize("textSecondary"),
        LocalRiffPalette.current.muted,
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("riff:notice"),
        fixedLabel = true,
    )
}
