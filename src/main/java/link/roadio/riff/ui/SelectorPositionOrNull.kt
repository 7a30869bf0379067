/*
 * Builds the position from the first visible item's index and pixel offset plus the caller's page
 * size.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.lazy.LazyListState

// Only reports a position once scrolling has settled.
internal fun selectorPositionOrNull(
    listState: LazyListState,
    pageSize: Int,
): SelectorScrollPosition? =
    if (listState.isScrollInProgress) {
        // Null lets callers drop positions taken mid-scroll.
        null
    } else {
        SelectorScrollPosition(
            index = listState.firstVisibleItemIndex,
            offset = listState.firstVisibleItemScrollOffset,
            pageSize = pageSize,
        )
    }
