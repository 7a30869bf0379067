/*
 * Function wrapper returning the list state's current canScrollForward value.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.lazy.LazyListState

private fun LazyListState.canScrollForwardRef(): Boolean =
    canScrollForward
