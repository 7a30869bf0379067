/*
 * Renders one row of a lazy selector list. The row is a full-width box of fixed height, tagged
 * with the row's key and filled with caller-supplied content. A spacer follows the row unless it
 * is the final row. The current page is read from shared State.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class BoundedSelectorItem(
    private val items: List<Any>,
    private val rowHeight: Dp,
    private val rowKey: (Any) -> Any?,
    private val allRows: List<Any>,
    private val rowContent: @Composable (item: Any, selectedPage: Int, pageCount: Int, wide: Boolean) -> Unit,
    private val pageCount: Int,
    private val wide: Boolean,
    private val selectedPage: State<Int>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .testTag("selector:row:${rowKey(item)}"),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading selectedPage.value here makes the row recompose when the page changes.
            rowContent(item, selectedPage.value, pageCount, wide)
        }
        // A gap follows every row except the last one.
        if (index != allRows.lastIndex) {
            Spacer(Modifier.height(ROW_GAP_DP.dp))
        }
    }
}
