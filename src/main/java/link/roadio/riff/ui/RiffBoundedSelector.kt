/*
 * Lays out a paged list screen: a top bar, a lazy list of fixed-height rows, and optionally a
 * narrow pager, a footer and a bottom layer that overlaps the lower part of the list.
 * BoundedSelector works out every height in dp from the available height and derives rows per page
 * from the list height. It keeps one LazyListState per selectorKey, turns scroll changes into
 * dispatched SelectorScrolled actions, and binds the PreviousPage/NextPage action specs to its own
 * scroll callbacks. A bottom content padding, a custom BringIntoViewSpec and a touch shield keep
 * rows usable beside the bottom layer. NarrowPager draws the up/down buttons.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.math.floor
import kotlinx.coroutines.launch

/**
 * Each item is drawn by row(item, currentPage, pageCount, wide), and leading is called with (canUp,
 * canDown, rowsPerPage, wide) on every recomposition. When interactionEnabled is false, user
 * scrolling is off and scroll changes are tracked but not dispatched.
 */
@Composable
internal fun <T> BoundedSelector(
    tag: String,
    title: String,
    items: List<T>,
    itemKey: (T) -> Any,
    itemContentType: (T) -> Any,
    page: Int,
    selectorIndex: Int,
    selectorOffset: Int,
    selectorKey: String,
    emptyMessage: String,
    rowHeightWide: Dp,
    rowHeightNarrow: Dp,
    background: Color? = null,
    showNarrowPager: Boolean = true,
    footerHeight: Dp = 0.dp,
    footer: (@Composable (Boolean) -> Unit)? = null,
    bottomLayer: (@Composable (Boolean) -> Unit)? = null,
    bottomLayerRows: (Boolean) -> Int = { 0 },
    dimContent: Boolean = false,
    titleAfterLeadingCount: Int? = null,
    titleContent: (@Composable (Boolean) -> Unit)? = null,
    onViewport: ((Int, Int, Int, Int) -> Unit)? = null,
    interactionEnabled: Boolean = true,
    leading: (Boolean, Boolean, Int, Boolean) -> List<TopActionSpec>,
    trailing: TopActionSpec? = null,
    row: @Composable (T, Int, Int, Boolean) -> Unit,
) {
    // bg is also passed to selectorAdjustment, so the content modifier and the SafeContent
    // background share one colour.
    val bg = background ?: Color(LocalRiffPalette.current.selectBackground)
    val gap = uiDimension("listRowGap")
    val targetSpacingMin = uiDimension("targetSpacingMin")
    val navTarget = uiDimension("navTarget")
    val touchTargetMin = uiDimension("touchTargetMin")
    val config = LocalRiffConfig.current
    SafeContent(bg, tag) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = LocalRiffConfig.current.wide
            val rowHeight = if (wide) rowHeightWide else rowHeightNarrow
            // With a bottom layer the narrow pager is only shown when both still fit under the top bar.
            val showPager = !wide && showNarrowPager &&
                (if (bottomLayer == null) true else maxHeight >= TOP_BAR_DP.dp + navTarget + 2f * touchTargetMin + targetSpacingMin)
            val pagerHeight = if (showPager) navTarget.value else 0f
            // The layer is sized from the height left after the top bar and the pager, not from
            // the list height.
            val layerHeight = if (bottomLayer == null) 0f else selectorBottomLayerHeight(
                maxHeight.value - TOP_BAR_DP - pagerHeight,
                rowHeight.value,
                bottomLayerRows(wide),
                wide,
                config.float(if (wide) "geometry.ratingTarget" else "geometry.ratingTargetNarrow"),
                targetSpacingMin.value,
            )
            // The extra targetSpacingMin matches the Spacer drawn above the layer at the bottom of
            // this function.
            val layerArea = if (bottomLayer == null) 0f else layerHeight + targetSpacingMin.value
            val footerSpace = footerHeight.value.takeIf { footer != null } ?: 0f
            // For example, with maxHeight 700, a top bar of 56, a pager of 48, a layerArea of 200
            // and no footer, the list gets 396.
            val listHeight = maxHeight.value - TOP_BAR_DP - pagerHeight - layerArea - footerSpace
            // Unlike listHeight, this ignores the bottom layer and subtracts the nav target
            // whenever showNarrowPager is set, even if showPager is false.
            val viewportHeight = maxHeight.value - TOP_BAR_DP -
                (if (!wide && showNarrowPager) navTarget.value else 0f) - footerSpace
            // For example, 396 / (56 + 8) = 6.19, which floors to 6 before the config clamp is
            // applied.
            val rowsPerPage = floor(listHeight / (rowHeight.value + gap.value)).toInt()
                .coerceIn(config.int("behavior.rowsPerPageMin"), config.int("behavior.rowsPerPageMax"))
            val density = LocalDensity.current
            // Height covered by the bottom layer (and the pager above it) that overlaps the list.
            val reservedBottom = if (bottomLayer == null) 0f else layerArea + pagerHeight
            // The parent spec is captured so the custom spec only shrinks the container and
            // otherwise keeps the inherited scroll behaviour.
            val parentSpec = LocalBringIntoViewSpec.current
            // Keeps rows brought into view clear of the overlapping bottom area.
            val bringIntoView = remember(parentSpec, reservedBottom, density) {
                object : BringIntoViewSpec {
                    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                        // BringIntoViewSpec works in pixels, so the reserved height in dp is
                        // converted with the current density.
                        val inset = with(density) { reservedBottom.dp.toPx() }
                        // The result is clamped at zero so a reserved area taller than the list
                        // never gives a negative container size.
                        return parentSpec.calculateScrollDistance(offset, size, (containerSize - inset).coerceAtLeast(0f))
                    }
                }
            }
            // The arguments go out in pixels, in the order row height, gap, list height, viewport
            // height, and are re-sent when any of the keys change.
            LaunchedEffect(selectorKey, rowHeight, gap, listHeight, viewportHeight, rowsPerPage, items.size) {
                onViewport?.invoke(
                    with(density) { rowHeight.roundToPx() },
                    with(density) { gap.roundToPx() },
                    with(density) { listHeight.dp.roundToPx() },
                    with(density) { viewportHeight.dp.roundToPx() },
                )
            }
            // This is a ceiling division. For example, 13 items at 6 per page give (13 + 5) / 6 =
            // 3 pages, and an empty list gives 0, raised to 1.
            val pageCount = ((items.size + rowsPerPage - 1) / rowsPerPage).coerceAtLeast(1)
            // The index is clamped into the item range, and becomes 0 when the list is empty.
            val initialIndex = selectorIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
            // The state is keyed only on selectorKey, so later changes to selectorIndex or
            // selectorOffset do not move the list; only a new key restores a position.
            val listState = remember(selectorKey) {
                LazyListState(initialIndex, selectorOffset.coerceAtLeast(0))
            }
            // It starts at the same position as listState, so the flow's first emission matches it
            // and is not dispatched.
            val scrollPosition = remember(selectorKey) {
                mutableStateOf(SelectorScrollPosition(initialIndex, selectorOffset.coerceAtLeast(0), rowsPerPage))
            }
            val scope = rememberCoroutineScope()
            val dispatch = LocalRiffDispatch.current
            val currentPage by remember(listState, rowsPerPage, pageCount) {
                // For example, a first visible index of 13 with 6 rows per page gives page 2,
                // clamped to the last page.
                derivedStateOf { (listState.firstVisibleItemIndex / rowsPerPage).coerceIn(0, pageCount - 1) }
            }
            // The derived states recompose readers only when the scroll ability actually flips.
            val canUp by remember(listState) { derivedStateOf { listState.canScrollBackward } }
            val canDown by remember(listState) { derivedStateOf { listState.canScrollForward } }
            val previousPage: () -> Unit = {
                scope.launch {
                    // The step is rowsPerPage from the current first item and is not snapped to a
                    // page boundary: index 4 with 6 rows goes to 0.
                    listState.scrollToItem((listState.firstVisibleItemIndex - rowsPerPage).coerceAtLeast(0))
                }
            }
            val nextPage: () -> Unit = {
                scope.launch {
                    // The target is capped at the last item index, so near the end the list may
                    // scroll less than a full page.
                    listState.scrollToItem(
                        (listState.firstVisibleItemIndex + rowsPerPage).coerceAtMost((items.size - 1).coerceAtLeast(0)),
                    )
                }
            }
            // The effect restarts when rowsPerPage or interactionEnabled changes. Because the
            // position includes rowsPerPage, a new page size alone yields a different value and a
            // dispatch.
            LaunchedEffect(listState, rowsPerPage, interactionEnabled) {
                snapshotFlow {
                    SelectorScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, rowsPerPage)
                }.collect { position ->
                    if (position != scrollPosition.value) {
                        scrollPosition.value = position
                        // While interaction is disabled, scrollPosition still follows the list, so
                        // re-enabling does not replay positions that were already recorded.
                        if (interactionEnabled) dispatch(PlayerUiAction.SelectorScrolled(position))
                    }
                }
            }
            // Only PreviousPage and NextPage specs get the local scroll callbacks; every other
            // spec keeps its own onClick.
            val actions = leading(canUp, canDown, rowsPerPage, wide).map { spec ->
                when (spec.action) {
                    is PlayerUiAction.PreviousPage -> spec.copy(onClick = previousPage)
                    is PlayerUiAction.NextPage -> spec.copy(onClick = nextPage)
                    else -> spec
                }
            }
            Column(Modifier.fillMaxSize()) {
                RiffTopBar(actions, title, trailing, wide, titleAfterLeadingCount, titleContent)
                // This box takes all the height under the top bar, and the bottom layer is
                // overlaid inside it.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    Column(
                        Modifier.fillMaxSize()
                            .selectorAdjustment(dimContent, bg, config.int("behavior.azRgbSubtract"))
                            .testTag("selector:content"),
                    ) {
                        // An empty list shows only the centered message, but the pager and footer
                        // below it are still placed.
                        if (items.isEmpty()) {
                            RiffText(
                                emptyMessage,
                                uiTextSize("mixedButtonMinFontSize"),
                                LocalRiffPalette.current.muted,
                                Modifier.fillMaxWidth().weight(1f),
                                true,
                                textAlign = TextAlign.Center,
                            )
                        } else {
                            CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoView) {
                                // The bottom padding matches the overlapping area, so the last
                                // rows can scroll up above it.
                                LazyColumn(
                                    modifier = Modifier.fillMaxWidth().weight(1f).testTag("selector:list"),
                                    state = listState,
                                    contentPadding = PaddingValues(bottom = reservedBottom.dp),
                                    verticalArrangement = Arrangement.spacedBy(gap),
                                    userScrollEnabled = interactionEnabled,
                                ) {
                                    // itemKey must return a distinct value for each item, as
                                    // LazyColumn requires unique keys.
                                    itemsIndexed(
                                        items = items, key = { _, it -> itemKey(it) },
                                        contentType = { _, it -> itemContentType(it) },
                                    ) { _, n ->
                                        Box(Modifier.fillMaxWidth().height(rowHeight)) {
                                            // Every row receives the list's current page, not the
                                            // page that the row itself belongs to.
                                            row(n, currentPage, pageCount, wide)
                                        }
                                    }
                                }
                            }
                        }
                        // With a bottom layer, the pager is drawn in the overlay column instead of
                        // here.
                        if (showPager && bottomLayer == null) {
                            NarrowPager(canUp, canDown, previousPage, nextPage)
                        }
                        if (footer != null) {
                            Box(Modifier.fillMaxWidth().height(footerHeight)) { footer(wide) }
                        }
                    }
                    // The overlay is declared after the content column, so it draws on top of the
                    // list's padded bottom area.
                    if (bottomLayer != null) {
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(reservedBottom.dp)
                                .pointerInput(Unit) {
                                    // Swallows touches in the gap so they don't reach the list underneath.
                                    awaitPointerEventScope {
                                        // The loop runs for as long as the box is composed,
                                        // consuming every pointer change over the reserved area.
                                        while (true) {
                                            awaitPointerEvent().changes.forEach { it.consume() }
                                        }
                                    }
                                }
                                .testTag("az:gap-shield"),
                        )
                        // The stack is pager, spacing and layer, which together add up to
                        // reservedBottom.
                        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(reservedBottom.dp)) {
                            if (showPager) {
                                NarrowPager(canUp, canDown, previousPage, nextPage)
                            }
                            // This spacing is the targetSpacingMin already counted in layerArea.
                            Spacer(Modifier.height(uiDimension("targetSpacingMin")))
                            Box(Modifier.fillMaxWidth().height(layerHeight.dp).testTag("az:layer")) {
                                bottomLayer(wide)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Up/down page buttons for the narrow layout. */
@Composable
fun NarrowPager(canUp: Boolean, canDown: Boolean, previousPage: () -> Unit, nextPage: () -> Unit) {
    // The row is one nav target tall, matching the pagerHeight reserved in BoundedSelector.
    Row(
        Modifier.fillMaxWidth().height(uiDimension("navTarget")),
    ) {
        // The buttons are not focusable and are disabled once the list cannot scroll further in
        // their direction.
        RiffIconButton("arrowhead_up","Previous page", Modifier.size(uiDimension("navTarget")),
            enabled = canUp, focusable = false, onClick = previousPage,
        )
        // The weighted spacer pushes the two buttons to opposite edges.
        Spacer(Modifier.weight(1f))
        RiffIconButton("arrowhead_down","Next page", Modifier.size(uiDimension("navTarget")),
            enabled = canDown, focusable = false, onClick = nextPage,
        )
    }
}
