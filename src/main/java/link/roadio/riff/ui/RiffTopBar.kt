/*
 * Draws a screen's top bar: the leading actions, the title (or caller-drawn title content), any
 * leading actions placed after the title, and the trailing action at the far end. Each
 * TopActionSpec becomes a RiffIconButton that runs its own onClick when it has one, otherwise
 * dispatches its action, and dispatches its long-click action on a hold.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * With no titleAfterLeadingCount every action leads; otherwise the title sits after the first
 * titleAfterLeadingCount actions and the rest follow it. titleContent, when given, replaces the
 * title text and receives the wide flag.
 */
@Composable
internal fun RiffTopBar(
    actions: List<TopActionSpec>,
    title: String = "",
    trailing: TopActionSpec? = null,
    wide: Boolean = LocalRiffConfig.current.wide,
    titleAfterLeadingCount: Int? = null,
    titleContent: (@Composable (Boolean) -> Unit)? = null,
) {
    val palette = LocalRiffPalette.current
    val split = (titleAfterLeadingCount ?: actions.size).coerceIn(0, actions.size)
    Row(
        Modifier.fillMaxWidth().height(TOP_BAR_DP.dp).testTag("topbar"),
        horizontalArrangement = Arrangement.spacedBy(uiDimension("targetSpacingMin")),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.take(split).forEach { TopBarAction(it, wide) }
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
            if (titleContent != null) {
                titleContent(wide)
            } else {
                CompositionLocalProvider(LocalRiffChromeText provides true) {
                    RiffText(title, uiTextSize("textTitleList"), palette.text, Modifier.fillMaxWidth(), maxLines = 1)
                }
            }
        }
        actions.drop(split).forEach { TopBarAction(it, wide) }
        trailing?.let { TopBarAction(it, wide) }
    }
}

@Composable
private fun TopBarAction(spec: TopActionSpec, wide: Boolean) {
    val dispatch = LocalRiffDispatch.current
    RiffIconButton(
        icon = spec.icon,
        label = spec.label,
        modifier = Modifier.size(uiDimension("navTarget")).testTag("topbar:${spec.icon}"),
        enabled = spec.enabled,
        appearanceEnabled = spec.enabledAppearance,
        wide = wide,
        onClick = spec.onClick ?: { if (spec.action != null) dispatch(spec.action) },
        onLongClick = spec.onLongClick?.let { action -> { dispatch(action) } },
        onLongClickLabel = spec.onLongClickLabel,
    )
}
