/*
 * Renders the hierarchical library browser and its A-Z search mode. HierarchyScreen turns the
 * visible children in PlayerUiState into HierarchyRowModel rows and passes them to
 * BoundedSelector, together with breadcrumbs (AzBreadcrumb), top chrome actions
 * (hierarchyChromeActions) and, in AZ_SEARCH, a grid of A-Z group keys (AzSearchContent and
 * AzGroupRow). Each row is drawn by HierarchyRow, which picks one of three layouts and adds
 * ReactionStrip and MoreButton. Nothing here changes player state directly: every intent goes out
 * as a PlayerUiAction through LocalRiffDispatch, and the screen redraws from the state that comes
 * back.
 */
package link.roadio.riff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The fields are passed by position, so their order must match HierarchyRowModel's constructor
 * parameters.
 */
internal fun BrowserItem.toHierarchyRowModel(): HierarchyRowModel = HierarchyRowModel(
    id,
    label,
    kind,
    playable,
    enabled,
    reactionKey,
    hierarchyUsesActionTier,
    fragment
)

/**
 * Draws one crumb for each prefix of each scope's A-Z steps. The first scope starts at selected 0,
 * the bare scope label, and later scopes start at 1. For example, scope A with two steps and scope
 * B with one step give the crumbs A:0, A:1, A:2 and B:1. When scrollable, the crumbs go into
 * RightAlignedStrip. Otherwise they are laid out left-to-right in a Row of navTarget height.
 */
@Composable
internal fun AzBreadcrumb(state: PlayerUiState, scrollable: Boolean, inSearch: Boolean = false) {
    val palette = LocalRiffPalette.current
    val dispatch = LocalRiffDispatch.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val scopes = state.azBreadcrumbs
    val content: @Composable RowScope.() -> Unit = {
        scopes.forEachIndexed { scopeIndex, scope ->
            val firstAfterRoot = if (scopeIndex == 0) 0 else 1
            for (selected in firstAfterRoot..scope.steps.size) {
                // Only the very first crumb (scope 0, selected 0) has no leading gap, so the gaps
                // fall only between crumbs.
                if (scopeIndex > 0 || selected > 0) {
                    Spacer(Modifier.width(uiDimension("targetSpacingMin")))
                }
                val prefix = scope.steps.take(selected)
                // On the deepest crumb of the scope being browsed, the last step is dropped, so
                // clicking it sends only that crumb's ancestors. Every other crumb sends its full
                // prefix. For example, with the current path and steps [X, Y], crumb 2 sends [X].
                val ancestorSource = if (
                    scope.path == state.browserPath &&
                    selected > 0 &&
                    selected == scope.steps.size
                ) {
                    prefix.dropLast(1)
                } else {
                    prefix
                }
                // Calling prefix.last() is safe here because selected > 0 means the prefix holds
                // at least one step.
                val label = if (selected == 0) scope.label else prefix.last().label
                // The measuring style mirrors the RiffText call below (size 32, medium, bold
                // when selected > 0), so the measured width fits the drawn label.
                val labelWidth = textMeasurer.measure(
                    text = AnnotatedString(label),
                    style = riffTextStyle(BREADCRUMB_TEXT_SP, palette.text, true, bold = selected > 0),
                    maxLines = 1,
                    softWrap = false
                ).size.width.let { with(density) { it.toDp() } }
                // The 30dp covers the two 15dp horizontal paddings passed to RiffControl. The
                // result is clamped between navTarget and 240dp, so a 100dp label gives a 130dp
                // crumb.
                val width = (labelWidth + 30.dp)
                    .coerceIn(uiDimension("navTarget"), 240.dp)
                // Reads, for example, "Browse Artists; A-Z B · Br", or "no A-Z filter" when no
                // ancestor steps are sent.
                val description = "Browse ${scope.label}; " + if (ancestorSource.isEmpty()) {
                    "no A-Z filter"
                } else {
                    "A-Z " + ancestorSource.joinToString(" · ") { it.label }
                }
                // The crumb is marked current when its scope is the browsed path and its prefix
                // equals the draft steps (in search) or the applied steps (otherwise). The click
                // lambda is remembered on its captured values so it stays stable across
                // recompositions.
                RiffControl(
                    description = description,
                    modifier = Modifier
                        .width(width)
                        .height(uiDimension("navTarget"))
                        .testTag("az:${if (inSearch) "search-crumb" else "crumb"}:$scopeIndex:$selected"),
                    enabled = if (inSearch) {
                        // Search crumbs respond only on the AZ_SEARCH screen, and ordinary crumbs
                        // only on HIERARCHY.
                        state.screen == PlayerScreen.AZ_SEARCH
                    } else {
                        state.screen == PlayerScreen.HIERARCHY
                    },
                    selected = scope.path == state.browserPath && prefix == if (inSearch) state.azDraftSteps else state.azSteps,
                    onClick = remember(dispatch, scope, ancestorSource, inSearch) {
                        { dispatch(PlayerUiAction.SelectAzBreadcrumb(scope.path, ancestorSource, inSearch)) }
                    },
                    contentPadding = BREADCRUMB_BUTTON_CONTENT_PADDING_DP.dp
                ) {
                    RiffText(
                        label,
                        sizeSp = BREADCRUMB_TEXT_SP,
                        color = palette.text,
                        modifier = Modifier.fillMaxSize(),
                        medium = true,
                        bold = selected > 0,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
    // Only the non-scrolling branch forces Ltr, so crumbs read root-first even in right-to-left
    // locales.
    if (scrollable) RightAlignedStrip(content)
    else CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier.height(uiDimension("navTarget")),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/**
 * Returns four top actions in a fixed order. The up action has three forms. At the root (path size
 * 0 or 1) with rootUpHome set, it becomes "Main menu" and dispatches OpenMain. At the root without
 * rootUpHome, it is a disabled "Parent". Deeper in the tree, it is "Parent" and dispatches
 * NavigateParent. The A-Z action always dispatches OpenAzSearch, but its label and enabled rule
 * depend on the screen.
 */
internal fun hierarchyChromeActions(
    state: PlayerUiState,
    rootUpHome: Boolean
): List<TopActionSpec> = listOf(
    TopActionSpec("flip", "Switch to playback", action = PlayerUiAction.TogglePlaybackSurface),
    TopActionSpec("home", "Main menu", action = PlayerUiAction.OpenMain),
    TopActionSpec(
        icon = "arrow_up",
        label = if (state.browserPath.size <= 1 && rootUpHome) "Main menu" else "Parent",
        enabled = state.browserPath.size > 1 || rootUpHome,
        action = if (state.browserPath.size <= 1 && rootUpHome) PlayerUiAction.OpenMain else PlayerUiAction.NavigateParent
    ),
    TopActionSpec(
        icon = "sort_az",
        label = if (state.screen == PlayerScreen.AZ_SEARCH) {
            "Apply and close A-Z search"
        } else {
            "A-Z search"
        },
        enabled = if (state.screen == PlayerScreen.AZ_SEARCH) {
            // Inside search, applying is possible only once a snapshot for the current A-Z state
            // exists.
            state.currentAzSnapshot() != null
        } else {
            // Outside search, A-Z is offered only when the current node has children to filter.
            state.currentNode().children.isNotEmpty()
        },
        action = PlayerUiAction.OpenAzSearch
    )
)

/**
 * Builds the selector for both the plain hierarchy and AZ_SEARCH, switching the key, search
 * content, grid mode and crumb style on inSearch.
 */
@Composable
internal fun HierarchyScreen(state: PlayerUiState) {
    val config = LocalRiffConfig.current
    val current = state.currentNode()
    // Any config value other than exactly "home" keeps the ordinary Parent behaviour at the root.
    val rootUpHome = config.string("behavior.hierarchyRootUpBehavior") == "home"
    val contextLabel = state.visibleHierarchyLabel() ?: "Library"
    val dispatch = LocalRiffDispatch.current
    val inSearch = state.screen == PlayerScreen.AZ_SEARCH
    val visibleChildren = state.visibleChildren()
    // Rows are mapped lazily as the selector reads them.
    val rows = object : AbstractList<HierarchyRowModel>() {
        override val size: Int
            get() = visibleChildren.size

        // Each get builds a fresh model and nothing is cached, so repeated reads of one index map
        // it again.
        override fun get(index: Int): HierarchyRowModel = visibleChildren[index].toHierarchyRowModel()
    }
    // Ban is inherited from any ancestor on the browser path.
    val inheritedBan = state.browserPath.any { state.reactions[it]?.ownBanned == true }
    // Rows are keyed by id. Action-tier and expanded rows get separate content types so their
    // layouts are not reused for each other. Any change in path, node, library generation,
    // displayed steps, search mode, apply revision or readiness produces a different
    // selectorKey string.
    BoundedSelector(
        tag = if (inSearch) "screen:AZ_SEARCH" else "screen:HIERARCHY",
        title = contextLabel,
        items = rows,
        itemKey = HierarchyRowModel::id,
        itemContentType = { row -> if (row.actionTier) "hierarchy-actions" else "hierarchy-expanded" },
        page = state.page,
        selectorIndex = state.selectorIndex,
        selectorOffset = state.selectorOffset,
        selectorKey = "${state.browserPath.joinToString("/")}:${current.id}:${state.libraryGeneration}:${state.azDisplayedSteps().joinToString(",")}:${inSearch}:${state.azApplyRevision}:${state.azAppliedReady()}",
        emptyMessage = if (state.azAppliedReady()) "No ${contextLabel.lowercase()} available" else "Preparing search…",
        rowHeightWide = SELECTOR_ROW_HEIGHT_WIDE_DP.dp,
        rowHeightNarrow = if (state.currentAzSnapshot()?.hasActionTier == false) {
            // A false hasActionTier raises the narrow height to at least the wide height or
            // ratingTargetNarrow. A null snapshot or true keeps the narrow constant.
            maxOf(SELECTOR_ROW_HEIGHT_WIDE_DP.dp, uiDimension("ratingTargetNarrow"))
        } else {
            SELECTOR_ROW_HEIGHT_NARROW_DP.dp
        },
        bottomLayer = if (inSearch) ({
            // Search content is supplied only in AZ_SEARCH. Null tells the selector there is no
            // grid.
            AzSearchContent(state, it)
        }) else null,
        bottomLayerRows = remember(state) {
            {
                // Uses the same azGridRows call as AzSearchContent, so the row count matches the
                // grid that is drawn. An absent snapshot counts as no groups.
                azGridRows(
                    it,
                    state.azDisplaySnapshot()?.resultCounts?.keys ?: emptySet()
                ).size
            }
        },
        dimContent = inSearch,
        titleContent = { wide -> AzBreadcrumb(state, wide, inSearch) },
        onViewport = { rowHeightPx, rowGapPx, listHeightPx, viewportHeightPx ->
            dispatch(PlayerUiAction.ReportHierarchyViewport(rowHeightPx, rowGapPx, listHeightPx, viewportHeightPx))
        },
        interactionEnabled = state.azAppliedReady(),
        leading = remember(rootUpHome, state) {
            { _, _, _, _ -> hierarchyChromeActions(state, rootUpHome) }
        }
    ) { item, selectedPage, pageCount, wide ->
        HierarchyRow(
            item = item,
            contextLabel = contextLabel,
            longPressStartsPlayback = state.settings.longPressStartsPlayback,
            reaction = state.reactions[item.reactionKey] ?: ReactionState(),
            inheritedBan = inheritedBan,
            page = selectedPage,
            pageCount = pageCount,
            wide = wide
        )
    }
}

/**
 * Draws the A-Z key grid and routes touches through azSearchGesture. Key bounds are kept in a
 * plain remembered map, so writing to it does not trigger recomposition. Each key fills the map
 * from its layout callback, and a row's entries are removed when that row leaves composition.
 */
@Composable
internal fun AzSearchContent(state: PlayerUiState, wide: Boolean) {
    val counts = state.azDisplaySnapshot()?.resultCounts.orEmpty()
    val boundsForKey = remember { mutableMapOf<AzKey, Rect>() }
    // Holds the grid's top-left corner in root coordinates, refreshed on every layout, for the
    // gesture code to relate pointer positions to key bounds.
    val gridOrigin = remember { androidx.compose.runtime.mutableStateOf(Offset.Zero) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { gridOrigin.value = it.positionInRoot() }
            .pointerInput(Unit) {
                // The Unit key keeps one gesture loop for the composable's lifetime. It sees later
                // bounds and origin updates because it holds the same map and state objects.
                awaitEachGesture {
                    awaitAzSearchTap(boundsForKey, gridOrigin)
                }
            }
            .verticalScroll(rememberScrollState())
            .testTag("az:grid"),
        verticalArrangement = Arrangement.spacedBy(uiDimension("targetSpacingMin"))
    ) {
        // key(rowKeys) ties each row's effect to its key list. When the grid regroups, the old
        // row's effect is disposed and its stale bounds are dropped.
        azGridRows(wide, counts.keys).forEach { rowKeys ->
            key(rowKeys) {
                DisposableEffect(rowKeys) {
                    onDispose {
                        boundsForKey.keys.removeAll(rowKeys.toSet())
                    }
                }
                AzGroupRow(
                    groups = rowKeys,
                    resultCounts = counts,
                    wide = wide,
                    canBackspace = (state.azDraftSteps ?: emptyList()).isNotEmpty(),
                    ready = state.currentAzSnapshot() != null,
                    onKeyBounds = { key, bounds -> boundsForKey[key] = bounds }
                )
            }
        }
    }
}

/**
 * Lays out one grid row of keys across 8 columns when wide or 4 when narrow, with a key spanning
 * columnSpan columns. The row never shrinks below one target per column plus gaps, and scrolls
 * horizontally when the screen is narrower.
 */
@Composable
internal fun AzGroupRow(
    groups: List<AzKey>,
    resultCounts: Map<AzGroup, Int>,
    wide: Boolean,
    canBackspace: Boolean,
    ready: Boolean,
    onKeyBounds: (AzKey, Rect) -> Unit
) {
    // A group is enabled whenever it has an entry in resultCounts, even when that entry's count is
    // zero.
    val enabledGroups = resultCounts.keys
    val config = LocalRiffConfig.current
    // The config value is on a 0–255 scale, so 128 gives an alpha of about 0.5.
    val disabledAlpha = config.int("behavior.azDisabledAlpha") / 255f
    val dispatch = LocalRiffDispatch.current
    val palette = LocalRiffPalette.current
    val target = if (wide) uiDimension("ratingTarget") else uiDimension("ratingTargetNarrow")
    // Grid columns per row.
    val columns = if (wide) 8 else 4
    val gap = uiDimension("targetSpacingMin")
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val gapPx = with(density) { gap.roundToPx() }
        // For example, a 96px target, 8 columns and an 8px gap give 96×8 + 8×7 = 824px.
        val minimumWidthPx = with(density) { target.roundToPx() } * columns +
            gapPx * (columns - 1)
        val totalWidthPx = maxOf(constraints.maxWidth, minimumWidthPx)
        // Splits the total pixel width into one width per column, with the gaps left over.
        val widths = azColumnWidths(totalWidthPx, columns, gapPx)
        val scrollState = rememberScrollState()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .width(with(density) { totalWidthPx.toDp() }),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tracks the first column of the next key, advancing by each key's span.
            var column = 0
            groups.forEach { key ->
                val group = (key as? AzKey.Group)?.group
                val shape = RoundedCornerShape(12.dp)
                val span = key.columnSpan
                // A key's width is the sum of its spanned column widths plus the gaps inside the
                // span. For example, a span of 2 over 100px columns with an 8px gap gives 208px.
                val cellWidth = widths
                    .slice(column until column + span)
                    .sum()
                    .let { with(density) { (it + (span - 1) * gapPx).toDp() } }
                val enabled = when (key) {
                    AzKey.Backspace -> canBackspace
                    is AzKey.Group -> key.group in enabledGroups
                }
                // Group keys need a ready snapshot before they act, but backspace works without
                // one.
                val active = enabled && (key == AzKey.Backspace || ready)
                val ariaLabel = when (key) {
                    AzKey.Backspace -> "Remove last A-Z step"
                    is AzKey.Group -> "${key.group.label} A-Z group; ${resultCounts[key.group] ?: 0} results"
                }
                // The button's enabled carries whether the key can act now (active), while
                // appearanceEnabled carries whether the key has results or steps. The click
                // re-checks active before dispatching.
                RiffIconButton(
                    icon = group?.icon ?: "rew",
                    label = ariaLabel,
                    enabled = active,
                    appearanceEnabled = enabled,
                    wide = wide,
                    onClick = {
                        if (active) {
                            dispatch(
                                when (key) {
                                    AzKey.Backspace -> PlayerUiAction.AzBackspace
                                    is AzKey.Group -> PlayerUiAction.SelectAzGroup(key.group)
                                }
                            )
                        }
                    },
                    modifier = Modifier
                        .width(cellWidth)
                        .height(target)
                        .onGloballyPositioned { onKeyBounds(key, it.boundsInRoot()) }
                        .testTag("az:group:${group?.name ?: "BACKSPACE"}")
                        .alpha(if (enabled) 1f else disabledAlpha)
                        .background(Color(palette.surface), shape)
                        .clip(shape)
                        .border(2.dp, Color(palette.outline), shape)
                )
                // Must run after the width is computed, so the next key starts after this key's
                // span.
                column += span
            }
        }
    }
}

/**
 * Draws one browser row in one of three layouts. Rows without the action tier get the title plus a
 * More button. Wide action-tier rows put the reaction strip beside the title, and narrow ones
 * stack it below.
 */
@Composable
internal fun HierarchyRow(
    item: HierarchyRowModel,
    contextLabel: String,
    longPressStartsPlayback: Boolean,
    reaction: ReactionState,
    inheritedBan: Boolean,
    page: Int,
    pageCount: Int,
    wide: Boolean
) {
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    val dispatch = LocalRiffDispatch.current
    val rowActionTier = item.actionTier
    // Tracks that are not playable are dimmed like disabled rows.
    val rowEnabled = item.enabled && (item.kind != BrowserKind.TRACK || item.playable)
    val rowAlpha = if (rowEnabled) 1f else config.int("behavior.azDisabledAlpha") / 255f
    // Ban colouring and ban wording apply only to action-tier rows, whether the ban is the row's
    // own or inherited from an ancestor.
    val effectiveBan = rowActionTier && (reaction.ownBanned || inheritedBan)
    val rowText = when {
        effectiveBan -> palette.suppressed
        // Fragment highlighting is applied only when the player config enables it. A banned row
        // keeps the suppressed colour even if it is a fragment.
        item.fragment -> if (config.boolean("player.highlightFragments")) config.color("colors.fragmentTitleColor") else palette.text
        else -> palette.text
    }
    // Page numbers are shown one-based, so page 0 of 3 reads "page 1 of 3".
    val currentDescription = if (rowActionTier) {
        "${item.label}; ${if (item.fragment) "Fragment; " else ""}$contextLabel; page ${page + 1} of $pageCount; preference ${reaction.preference.name.lowercase()}; own ban ${reaction.ownBanned}; effective ban $effectiveBan"
    } else {
        "${item.label}; ${if (item.fragment) "Fragment; " else ""}$contextLabel; page ${page + 1} of $pageCount"
    }
    // Focus is remembered before the row plays or navigates, so that focus can later be returned
    // to this row.
    val titleClick: () -> Unit = {
        dispatch(PlayerUiAction.RememberFocus(item.id))
        dispatch(
            if (item.kind == BrowserKind.TRACK) PlayerUiAction.Play(item.id)
            else PlayerUiAction.NavigateTo(item.id)
        )
    }
    // A long press is offered only when the item is enabled, the setting is on and the item is
    // playable. Otherwise it is null, and no "Play" description is given.
    val titleLongClick = item.takeIf {
        item.enabled && longPressStartsPlayback && it.playable
    }?.let { current ->
        { dispatch(PlayerUiAction.Play(current.id)) }
    }
    val Title: @Composable (Modifier) -> Unit = { modifier ->
        RiffControl(
            description = currentDescription,
            modifier = modifier,
            enabled = rowEnabled,
            onClick = titleClick,
            onLongClick = titleLongClick,
            onLongClickLabel = if (titleLongClick != null) "Play" else null
        ) {
            RiffText(
                value = item.label,
                sizeSp = uiTextSize("textTitleList"),
                color = rowText,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(rowAlpha),
                medium = true,
                maxLines = 1
            )
        }
    }
    if (!rowActionTier) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Title(Modifier
                .weight(1f)
                .height(if (wide) uiDimension("ratingTarget") else uiDimension("ratingTargetNarrow")))
            Spacer(Modifier.width(uiDimension("targetSpacingMin")))
            // For tracks the More button is always enabled. Other items need enabled to be true.
            MoreButton(item, wide, item.kind == BrowserKind.TRACK || item.enabled)
        }
    } else if (wide) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Title(Modifier
                .weight(1f)
                .height(uiDimension("ratingTarget")))
            ReactionStrip(
                item,
                reaction,
                wide = true,
                modifier = Modifier
                    .width(uiDimension("ratingTarget") * 4f + uiDimension("targetSpacingMin") * 3f)
                    .height(uiDimension("ratingTarget"))
            )
        }
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            Title(Modifier
                .fillMaxWidth()
                .height(uiDimension("ratingTargetNarrow")))
            Spacer(Modifier.height(uiDimension("targetSpacingMin")))
            ReactionStrip(
                item,
                reaction,
                wide = false,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(uiDimension("ratingTargetNarrow"))
            )
        }
    }
}

/**
 * Draws Ban, Dislike and Like buttons, end-aligned, followed by More. The Ban entry carries a null
 * preference, and the button marks itself current and filled from ownBanned. Preference buttons
 * are current when they match the stored preference. Clicking Like dispatches
 * SetReaction(reactionKey, LIKED, false), while clicking Ban sends a null preference with true.
 */
@Composable
internal fun ReactionStrip(
    item: HierarchyRowModel,
    reaction: ReactionState,
    wide: Boolean,
    modifier: Modifier
) {
    val dispatch = LocalRiffDispatch.current
    val target = if (wide) uiDimension("ratingTarget") else uiDimension("ratingTargetNarrow")
    val buttons = listOf(
        Triple(null, "Ban", if (reaction.ownBanned) "ban_filled" else "ban"),
        Triple(Preference.DISLIKED, "Dislike", if (reaction.preference == Preference.DISLIKED) "dislike_filled" else "dislike"),
        Triple(Preference.LIKED, "Like", if (reaction.preference == Preference.LIKED) "like_filled" else "like")
    )
    Row(modifier = modifier, horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        buttons.forEachIndexed { index, (preference, label, icon) ->
            if (index > 0) Spacer(Modifier.width(uiDimension("targetSpacingMin")))
            RiffIconButton(
                icon = icon,
                label = "$label ${item.label}",
                selected = if (preference == null) reaction.ownBanned else reaction.preference == preference,
                modifier = Modifier.size(target),
                wide = wide,
                onClick = { dispatch(PlayerUiAction.SetReaction(item.reactionKey, preference, preference == null)) }
            )
        }
        Spacer(Modifier.width(uiDimension("targetSpacingMin")))
        MoreButton(item, wide, item.kind == BrowserKind.TRACK || item.enabled)
    }
}

/**
 * Opens the row's action menu by id, sized to the wide or narrow rating target.
 * appearanceEnabled is always true, and only enabled varies.
 */
@Composable
internal fun MoreButton(item: HierarchyRowModel, wide: Boolean, enabled: Boolean) {
    val dispatch = LocalRiffDispatch.current
    val target = if (wide) uiDimension("ratingTarget") else uiDimension("ratingTargetNarrow")
    RiffIconButton(
        icon = "dots",
        label = "Actions for ${item.label}",
        enabled = enabled,
        appearanceEnabled = true,
        modifier = Modifier.size(target),
        wide = wide,
        onClick = { dispatch(PlayerUiAction.OpenRowActions(item.id)) }
    )
}
