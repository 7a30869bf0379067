/*
 * Collects settled selector positions and dispatches a RememberSelectorPosition action only when a
 * position differs from the one held in the shared state.
 */
package link.roadio.riff.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SelectorPositionCollector(
    private val lastReportedPosition: MutableState<SelectorScrollPosition?>,
    private val dispatch: (PlayerUiAction) -> Unit,
) : FlowCollector<SelectorScrollPosition> {
    override suspend fun emit(value: SelectorScrollPosition) {
        // trackSelectorPosition writes the same state, so the two paths never dispatch a repeated
        // position.
        if (value != lastReportedPosition.value) {
            lastReportedPosition.value = value
            dispatch(
                PlayerUiAction.RememberSelectorPosition(
                    index = value.index,
                    offset = value.offset,
                    pageSize = value.pageSize,
                ),
            )
        }
    }
}
