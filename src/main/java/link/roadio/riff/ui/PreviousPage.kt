/*
 * Animates back by pageSize items, floored at 0: first visible 3, page 5 scrolls to 0.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun previousPage(
    listState: LazyListState,
    pageSize: Int,
) {
    listState.animateScrollToItem((listState.firstVisibleItemIndex - pageSize).coerceAtLeast(0))
}
