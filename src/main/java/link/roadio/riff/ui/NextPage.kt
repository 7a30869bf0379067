/*
 * Animates forward by pageSize items, capped at the last index: first visible 8, page 5, ten items
 * scrolls to 9.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun nextPage(
    listState: LazyListState,
    pageSize: Int,
    items: List<Any?>,
) {
    listState.animateScrollToItem((listState.firstVisibleItemIndex + pageSize).coerceAtMost((items.lastIndex).coerceAtLeast(0)))
}
