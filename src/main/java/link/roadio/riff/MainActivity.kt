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
