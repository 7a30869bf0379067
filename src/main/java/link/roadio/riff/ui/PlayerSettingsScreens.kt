/*
 * Builds the settings screens from a PlayerUiState. SettingsScreen lists the main settings
 * (profile, long press, automatic A–Z search, leading articles, theme, More) or, with showMore,
 * the installation settings (media folders, screen size, data storage, backlight dimming,
 * ReplayGain, database rebuild). Choices edit the open draft through SetDraft* actions, rows that
 * lead elsewhere open their screen, and OK saves the draft while cancel drops it.
 * ScreenDiagonalScreen lists the configured screen diagonals and accepts the density that the
 * chosen one gives for this display.
 */
package link.roadio.riff.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlin.math.hypot
import link.roadio.riff.player.core.settings.PlayerDimBacklightMode
import link.roadio.riff.player.core.settings.SettingsAccess

/** The OK action at the end of a settings top bar; it commits the pending changes. */
internal fun settingsOkAction(pendingDescription: String, enabled: Boolean, action: PlayerUiAction): TopActionSpec =
    TopActionSpec("ok", pendingDescription, enabled, action)

/** One choice button of a settings row; text, when set, is drawn instead of the icon. */
private data class SettingsChoice(
    val icon: String,
    val label: String,
    val selected: Boolean,
    val action: PlayerUiAction,
    val text: String? = null,
)

/**
 * The main list shows the settings draft and the More list shows the More draft; either falls
 * back to the committed settings while its draft is not open. Nothing can be changed while a save
 * runs or settings access is restricted.
 */
@Composable
fun SettingsScreen(state: PlayerUiState, showMore: Boolean) {
    val settings = (if (showMore) state.moreSettingsDraft else state.settingsDraft) ?: state.settings
    val enabled = !state.settingsSaveInProgress && state.settingsAccess == SettingsAccess.ALLOWED
    BoundedSelector(
        tag = if (showMore) "screen:SETTINGS_MORE" else "screen:SETTINGS",
        title = if (showMore) "More settings" else "Settings",
        items = if (showMore) moreSettingsItems() else settingsItems(),
        itemKey = { it.name },
        itemContentType = { "settings" },
        page = state.page,
        selectorIndex = state.selectorIndex,
        selectorOffset = state.selectorOffset,
        selectorKey = if (showMore) "settings-more" else "settings",
        emptyMessage = "No settings",
        rowHeightWide = SELECTOR_ROW_HEIGHT_WIDE_DP.dp,
        rowHeightNarrow = SELECTOR_ROW_HEIGHT_NARROW_DP.dp,
        interactionEnabled = enabled,
        leading = { canUp, canDown, rowsPerPage, wide ->
            buildList {
                add(
                    TopActionSpec(
                        "cancel",
                        if (showMore) "Close more settings without saving" else "Cancel settings",
                        action = if (showMore) PlayerUiAction.CloseMoreSettings else PlayerUiAction.CancelSettings,
                    ),
                )
                if (wide) {
                    add(TopActionSpec("arrowhead_up", "Previous page", canUp, PlayerUiAction.PreviousPage(rowsPerPage)))
                    add(TopActionSpec("arrowhead_down", "Next page", canDown, PlayerUiAction.NextPage(rowsPerPage)))
                }
            }
        },
        trailing = settingsOkAction(
            pendingDescription = if (showMore) "Save more settings" else "Save settings",
            enabled = enabled,
            action = if (showMore) PlayerUiAction.SaveMoreSettings else PlayerUiAction.SaveSettings,
        ),
    ) { item, _, _, wide ->
        SettingsRow(state, settings, item, enabled, wide)
    }
}

private fun settingsLabel(item: SettingsItem, state: PlayerUiState): String = when (item) {
    SettingsItem.USER -> "User"
    SettingsItem.LONG_PRESS -> "Long press plays"
    SettingsItem.AUTO_SEARCH -> "Automatic A–Z search"
    SettingsItem.IGNORE_LEADING_ARTICLES -> "Ignore leading articles"
    SettingsItem.THEME -> "Theme"
    SettingsItem.MORE -> "More…"
    SettingsItem.MEDIA_FOLDERS -> MEDIA_FOLDERS_HEADING
    SettingsItem.DIAGONAL -> "Screen size"
    SettingsItem.DATA_LOCATION -> "Save data on ${state.activeDataStorageLabel}…"
    SettingsItem.DIM_BACKLIGHT -> "Dim backlight"
    SettingsItem.REPLAY_GAIN -> "ReplayGain"
    SettingsItem.REBUILD_DB -> "Rebuild database"
}

private fun yesNo(current: Boolean, action: (Boolean) -> PlayerUiAction): List<SettingsChoice> = listOf(
    SettingsChoice("yes", "Yes", current, action(true)),
    SettingsChoice("no", "No", !current, action(false)),
)

// Rows that lead to another screen have no choices.
private fun settingsChoices(item: SettingsItem, settings: PlayerSettingsUiState): List<SettingsChoice> = when (item) {
    SettingsItem.USER -> (1..3).map { SettingsChoice("digit_$it", "User $it", settings.profileId == it, PlayerUiAction.SetDraftProfile(it)) }
    SettingsItem.LONG_PRESS -> yesNo(settings.longPressStartsPlayback) { PlayerUiAction.SetDraftLongPress(it) }
    SettingsItem.AUTO_SEARCH -> yesNo(settings.autoSearch) { PlayerUiAction.SetDraftAutoSearch(it) }
    SettingsItem.IGNORE_LEADING_ARTICLES -> yesNo(settings.ignoreLeadingArticles) { PlayerUiAction.SetDraftIgnoreLeadingArticles(it) }
    SettingsItem.THEME -> listOf(
        SettingsChoice("theme_day", "Day", settings.colorScheme == ColorScheme.DAY, PlayerUiAction.SetDraftTheme(ColorScheme.DAY)),
        SettingsChoice("theme_night", "Night", settings.colorScheme == ColorScheme.NIGHT, PlayerUiAction.SetDraftTheme(ColorScheme.NIGHT)),
        SettingsChoice("theme_auto", "Automatic", settings.colorScheme == ColorScheme.SYSTEM, PlayerUiAction.SetDraftTheme(ColorScheme.SYSTEM)),
    )
    // Screen diagonal and card calibration are measured on their own screens, which set the
    // choice when accepted.
    SettingsItem.DIAGONAL -> listOf(
        SettingsChoice("scale_auto", "Automatic", settings.diagonal == DiagonalChoice.AUTO, PlayerUiAction.SetDraftDiagonal(DiagonalChoice.AUTO)),
        SettingsChoice("scale_diagonal", "Screen diagonal", settings.diagonal == DiagonalChoice.DIAGONAL, PlayerUiAction.OpenScreenDiagonal),
        SettingsChoice("scale_card", "Card calibration", settings.diagonal == DiagonalChoice.CARD, PlayerUiAction.OpenCalibration),
    )
    SettingsItem.DIM_BACKLIGHT -> PlayerDimBacklightMode.entries.map { mode ->
        val icon = when (mode) {
            PlayerDimBacklightMode.OFF -> "no"
            PlayerDimBacklightMode.DAY -> "theme_day"
            PlayerDimBacklightMode.NIGHT -> "theme_night"
            PlayerDimBacklightMode.AUTO -> "theme_auto"
        }
        SettingsChoice(icon, mode.name.lowercase(), settings.dimBacklight == mode, PlayerUiAction.SetDraftDimBacklight(mode))
    }
    SettingsItem.REPLAY_GAIN ->
        ReplayGainMode.entries.map {
            SettingsChoice("dots", "mode ${it.name}", settings.replayGainMode == it, PlayerUiAction.SetDraftReplayGainMode(it), it.name)
        } + ReplayGainTarget.entries.map {
            SettingsChoice("dots", "target ${it.displayValue}", settings.replayGainTarget == it, PlayerUiAction.SetDraftReplayGainTarget(it), "${it.displayValue}")
        }
    SettingsItem.REBUILD_DB -> DatabaseRebuild.entries.map {
        SettingsChoice("dots", it.name, it in settings.pendingRebuild, PlayerUiAction.SetDraftRebuild(it), it.name)
    }
    SettingsItem.MORE, SettingsItem.MEDIA_FOLDERS, SettingsItem.DATA_LOCATION -> emptyList()
}

/**
 * A row that leads elsewhere is one control. A row with choices puts its label beside the choice
 * buttons when wide and above them when narrow.
 */
@Composable
private fun SettingsRow(
    state: PlayerUiState,
    settings: PlayerSettingsUiState,
    item: SettingsItem,
    enabled: Boolean,
    wide: Boolean,
) {
    val dispatch = LocalRiffDispatch.current
    val palette = LocalRiffPalette.current
    val label = settingsLabel(item, state)
    val choices = settingsChoices(item, settings)
    if (choices.isEmpty()) {
        val action = when (item) {
            SettingsItem.MORE -> PlayerUiAction.OpenMoreSettings
            SettingsItem.MEDIA_FOLDERS -> PlayerUiAction.OpenSafGrantSelector
            else -> PlayerUiAction.OpenDataStorageSelector
        }
        RiffControl(
            description = label,
            modifier = Modifier.fillMaxWidth().height(settingsTarget(wide)),
            enabled = enabled,
            onClick = { dispatch(action) },
        ) {
            RiffText(label, uiTextSize("textTitleList"), palette.text, Modifier.fillMaxSize(), true, maxLines = 1)
        }
        return
    }
    val target = settingsTarget(wide)
    val buttons: @Composable (Modifier) -> Unit = { modifier ->
        Row(
            modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(uiDimension("targetSpacingMin")),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            choices.forEach { choice ->
                RiffIconButton(
                    icon = choice.icon,
                    label = "$label: ${choice.label}",
                    modifier = Modifier.size(target),
                    selected = choice.selected,
                    enabled = enabled,
                    wide = wide,
                    text = choice.text,
                    onClick = { dispatch(choice.action) },
                )
            }
        }
    }
    if (wide) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            RiffText(label, uiTextSize("textTitleList"), palette.text, Modifier.weight(1f).fillMaxHeight(), true, maxLines = 1)
            buttons(Modifier)
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            RiffText(label, uiTextSize("textTitleList"), palette.text, Modifier.fillMaxWidth().height(target), true, maxLines = 1)
            Spacer(Modifier.height(uiDimension("targetSpacingMin")))
            buttons(Modifier.fillMaxWidth())
        }
    }
}

/**
 * The display's own pixel diagonal divided by the chosen size in inches gives the pixels per
 * inch that AcceptScreenDiagonal puts into the More draft; cancel returns to More settings.
 */
@Composable
fun ScreenDiagonalScreen(hostContext: Context) {
    val config = LocalRiffConfig.current
    val dispatch = LocalRiffDispatch.current
    val palette = LocalRiffPalette.current
    val choices = config.floatList("player.screenDiagonalChoicesInches")
    val diagonalPx = remember(hostContext) {
        val bounds = requireNotNull(hostContext.getSystemService(WindowManager::class.java)).maximumWindowMetrics.bounds
        hypot(bounds.width().toFloat(), bounds.height().toFloat())
    }
    BoundedSelector(
        tag = "screen:SCREEN_DIAGONAL",
        title = "Screen diagonal",
        items = choices,
        itemKey = { it },
        itemContentType = { "diagonal" },
        page = 0,
        selectorIndex = 0,
        selectorOffset = 0,
        selectorKey = "screen-diagonal",
        emptyMessage = "No screen sizes available",
        rowHeightWide = uiDimension("ratingTarget"),
        rowHeightNarrow = uiDimension("touchTargetMin"),
        leading = { canUp, canDown, rowsPerPage, wide ->
            buildList {
                add(TopActionSpec("cancel", "Cancel screen diagonal", action = PlayerUiAction.CancelScreenDiagonal))
                if (wide) {
                    add(TopActionSpec("arrowhead_up", "Previous page", canUp, PlayerUiAction.PreviousPage(rowsPerPage)))
                    add(TopActionSpec("arrowhead_down", "Next page", canDown, PlayerUiAction.NextPage(rowsPerPage)))
                }
            }
        },
    ) { inches, pageIndex, totalPages, _ ->
        // 7.0 reads "7 inches" and 10.25 reads "10.25 inches".
        val label = "${BigDecimal(inches.toString()).stripTrailingZeros().toPlainString()} inches"
        RiffControl(
            description = "$label; page ${pageIndex + 1} of $totalPages",
            modifier = Modifier.fillMaxSize(),
            onClick = { dispatch(PlayerUiAction.AcceptScreenDiagonal(diagonalPx / inches)) },
        ) {
            RiffText(label, uiTextSize("textTitleList"), palette.text, Modifier.fillMaxSize(), true, maxLines = 1)
        }
    }
}
