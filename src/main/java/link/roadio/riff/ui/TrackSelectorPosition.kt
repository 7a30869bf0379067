/*
 * Keeps the remembered selector position in step with the list. With interaction enabled, it
 * streams settled positions to SelectorPositionCollector; otherwise it halts scrolling and reports
 * the current position once. Both paths share lastReportedPosition, so each distinct position is
 * dispatched at most once.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun trackSelectorPosition(
    interactionEnabled: Boolean,
    listState: LazyListState,
    pageSize: Int,
    lastReportedPosition: MutableState<SelectorScrollPosition?>,
    dispatch: (PlayerUiAction) -> Unit,
) {
    if (interactionEnabled) {
        // Mid-scroll reads yield null; distinctUntilChanged then filterNotNull let only a change
        // to a new settled position through.
        snapshotFlow {
            selectorPositionOrNull(
                listState = listState,
                pageSize = pageSize,
            )
        }
            .distinctUntilChanged()
            .filterNotNull()
            .collect(
                SelectorPositionCollector(
                    lastReportedPosition = lastReportedPosition,
                    dispatch = dispatch,
                ),
            )
        return
    }

    // Stopping the scroll first means the index and offset read next are final, not taken from
    // mid-animation.
    listState.stopScroll()
    val finalPosition = SelectorScrollPosition(
        index = listState.firstVisibleItemIndex,
        offset = listState.firstVisibleItemScrollOffset,
        pageSize = pageSize,
    )
    if (finalPosition != lastReportedPosition.value) {
        lastReportedPosition.value = finalPosition
        dispatch(
            PlayerUiAction.RememberSelectorPosition(
                index = finalPosition.index,
                offset = finalPosition.offset,
                pageSize = finalPosition.pageSize,
            ),
        )
    }
}
