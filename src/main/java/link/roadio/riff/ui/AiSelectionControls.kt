/*
 * Lays out the AI queue controls: a row of perceived-speed band choices, a row of queue-size
 * choices and a play button. Each tap sends a PlayerUiAction through LocalRiffDispatch, and the
 * selected and enabled state is read back from PlayerUiState on the next composition. AiControls
 * stacks all three vertically. AiNarrowControls puts the two choice rows beside the play button
 * when there is room, and otherwise falls back to a vertical stack with square choices. Both
 * layouts measure their box with BoxWithConstraints, so sizes follow the space the caller gives
 * them rather than the screen.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import link.roadio.riff.player.core.selection.AiPteBand

/**
 * Wide layout. The two choice rows and the play control each get the same control height from the
 * geometry, separated by TILE_GAP_DP.
 */
@Composable
fun AiControls(state: PlayerUiState, modifier: Modifier) {
    BoxWithConstraints(modifier = modifier) {
        // maxWidth.value and maxHeight.value pass raw dp numbers, so the geometry function works
        // in plain floats and every result is turned back into Dp with .dp.
        val geometry = aiWideControlGeometry(
            widthDp = maxWidth.value,
            heightDp = maxHeight.value,
            gapDp = TILE_GAP_DP
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AiPteChoices(
                state = state,
                choiceWidth = geometry.choiceWidthDp.dp,
                choiceHeight = geometry.controlHeightDp.dp
            )
            Spacer(modifier = Modifier.height(TILE_GAP_DP.dp))
            AiSizeChoices(
                state = state,
                choiceWidth = geometry.choiceWidthDp.dp,
                choiceHeight = geometry.controlHeightDp.dp
            )
            Spacer(modifier = Modifier.height(TILE_GAP_DP.dp))
            // The play control spans the full width instead of a per-choice width, but it keeps
            // the choices' height so the three rows line up evenly.
            AiPlayControl(
                state = state,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(geometry.controlHeightDp.dp)
            )
        }
    }
}

/**
 * Narrow layout, which chooses between a side-by-side split and a vertical fallback depending on
 * whether the measured box is large enough.
 */
@Composable
fun AiNarrowControls(state: PlayerUiState, modifier: Modifier) {
    BoxWithConstraints(modifier = modifier) {
        // The split needs at least 64 dp for the play control and 76 dp for the choice stack, plus
        // the tile gap; the exact test lives in canUseAiNarrowSplit.
        val splitAllowed = canUseAiNarrowSplit(
            widthDp = maxWidth.value,
            heightDp = maxHeight.value,
            gapDp = TILE_GAP_DP,
            minimumPlayDp = 64f,
            minimumChoiceDp = 76f
        )
        if (splitAllowed) {
            val geometry = aiNarrowControlGeometry(
                widthDp = maxWidth.value,
                heightDp = maxHeight.value,
                gapDp = TILE_GAP_DP
            )
            // Choices stay on the left and the play control on the right in every locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The choice column gets a fixed width from the geometry, and the play control
                    // takes the remaining playWidthDp after a TILE_GAP_DP spacer.
                    Column(
                        modifier = Modifier
                            .width(geometry.choicesWidthDp.dp)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        AiPteChoices(
                            state = state,
                            choiceWidth = geometry.choiceWidthDp.dp,
                            choiceHeight = geometry.choiceHeightDp.dp
                        )
                        Spacer(modifier = Modifier.height(TILE_GAP_DP.dp))
                        AiSizeChoices(
                            state = state,
                            choiceWidth = geometry.choiceWidthDp.dp,
                            choiceHeight = geometry.choiceHeightDp.dp
                        )
                    }
                    Spacer(modifier = Modifier.width(TILE_GAP_DP.dp))
                    AiPlayControl(
                        state = state,
                        modifier = Modifier
                            .width(geometry.playWidthDp.dp)
                            .fillMaxHeight()
                    )
                }
            }
        } else {
            // Three choices share each row, so the size is the width minus 48 dp divided by three,
            // capped at navTarget and never below 64 dp. For example, with a 240 dp box the result
            // is (240 − 48) / 3 = 64 dp; with a 180 dp box it is 44 dp, which is raised to 64 dp
            // and may overflow the row.
            val targetSize = minOf(uiDimension("navTarget"), (maxWidth - 48.dp) / 3f)
                .coerceAtLeast(64.dp)
            // The fallback fills the width but not the height, so the column keeps its natural
            // height, and the play control uses touchTargetMin instead of the square size.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AiPteChoices(
                    state = state,
                    choiceWidth = targetSize,
                    choiceHeight = targetSize
                )
                Spacer(modifier = Modifier.height(uiDimension("targetSpacingMin")))
                AiSizeChoices(
                    state = state,
                    choiceWidth = targetSize,
                    choiceHeight = targetSize
                )
                Spacer(modifier = Modifier.height(uiDimension("targetSpacingMin")))
                AiPlayControl(
                    state = state,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(uiDimension("touchTargetMin"))
                )
            }
        }
    }
}

/**
 * One choice per AiPteBand entry, in declaration order, with targetSpacingMin between neighbours
 * but not before the first. Several bands can be selected at once, because the check is membership
 * in state.aiSelection.pteBands.
 */
@Composable
fun AiPteChoices(
    state: PlayerUiState,
    choiceWidth: Dp,
    choiceHeight: Dp
) {
    val dispatch = LocalRiffDispatch.current
    AiChoiceRow(modifier = Modifier.height(choiceHeight)) {
        AiPteBand.entries.forEachIndexed { index, band ->
            if (index > 0) {
                Spacer(modifier = Modifier.width(uiDimension("targetSpacingMin")))
            }
            // The label capitalises only the first letter, so SLOW reads "Slow perceived speed".
            // The click lambda is remembered per dispatch and band, so it stays the same object
            // across recompositions.
            AiIconChoice(
                icon = band.iconName,
                label = "${band.name.lowercase().replaceFirstChar { it.uppercase() }} perceived speed",
                selected = state.aiSelection.pteBands.contains(band),
                enabled = state.aiSelection.isPteBandEnabled(
                    value = band,
                    pteAvailable = state.aiPteAvailable
                ),
                modifier = Modifier
                    .width(choiceWidth)
                    .fillMaxHeight(),
                onClick = remember(dispatch, band) { { dispatch(PlayerUiAction.ToggleAiPteBand(band)) } }
            )
        }
    }
}

/**
 * The when has no else branch, so adding an AiPteBand entry will not compile until it is given an
 * icon here.
 */
val AiPteBand.iconName: String
    get() = when (this) {
        AiPteBand.SLOW -> "tempo_slow"
        AiPteBand.MEDIUM -> "tempo_normal"
        AiPteBand.FAST -> "tempo_fast"
    }

/**
 * Offers the fixed queue sizes 10, 20 and 50. Exactly one is selected when state.aiSelection.size
 * equals one of them, and none is selected otherwise.
 */
@Composable
fun AiSizeChoices(
    state: PlayerUiState,
    choiceWidth: Dp,
    choiceHeight: Dp
) {
    val dispatch = LocalRiffDispatch.current
    AiChoiceRow(modifier = Modifier.height(choiceHeight)) {
        listOf(10, 20, 50).forEachIndexed { index, size ->
            if (index > 0) {
                Spacer(modifier = Modifier.width(uiDimension("targetSpacingMin")))
            }
            // The icon name is built from the number, for example "scale_eur_20", so every listed
            // size needs a matching drawable. These choices never pass enabled, so they are always
            // enabled.
            AiIconChoice(
                icon = "scale_eur_$size",
                label = "$size track queue",
                selected = state.aiSelection.size == size,
                modifier = Modifier
                    .width(choiceWidth)
                    .fillMaxHeight(),
                onClick = remember(dispatch, size) { { dispatch(PlayerUiAction.SetAiSize(size)) } }
            )
        }
    }
}

/**
 * The play button is enabled only when state.aiPlayEnabled is set; when disabled it is tinted
 * muted as well.
 */
@Composable
fun AiPlayControl(
    state: PlayerUiState,
    modifier: Modifier
) {
    val palette = LocalRiffPalette.current
    val dispatch = LocalRiffDispatch.current
    val enabled = state.aiPlayEnabled
    RiffControl(
        description = "Play AI queue",
        modifier = modifier,
        enabled = enabled,
        onClick = remember(dispatch) { { dispatch(PlayerUiAction.CreateAiQueue) } }
    ) {
        RiffIcon(
            drawableName = iconDrawableName("play"),
            tint = Color(if (enabled) palette.text else palette.muted),
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * fillMaxWidth is chained after the caller's modifier, so the caller's height still applies.
 * Choices narrower than the row are centred horizontally.
 */
@Composable
fun AiChoiceRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * Shared choice tile. Its tint shows only whether the tile is enabled; selection is passed on to
 * RiffControl and added to the spoken label.
 */
@Composable
fun AiIconChoice(
    icon: String,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val palette = LocalRiffPalette.current
    // The label always states the selection, for example "20 track queue; not selected", so the
    // spoken description changes when the selection does.
    RiffControl(
        description = "$label; ${if (selected) "selected" else "not selected"}",
        selected = selected,
        enabled = enabled,
        modifier = modifier,
        onClick = onClick
    ) {
        RiffIcon(
            drawableName = iconDrawableName(icon),
            tint = Color(if (enabled) palette.text else palette.muted),
            modifier = Modifier.fillMaxSize()
        )
    }
}
