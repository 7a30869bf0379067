/*
 * Function wrapper returning the list state's current canScrollBackward value.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.lazy.LazyListState

private fun LazyListState.canScrollBackwardRef(): Boolean =
    canScrollBackward
