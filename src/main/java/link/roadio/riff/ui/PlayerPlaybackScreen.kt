/*
 * Builds the full-screen now-playing view in Compose from a PlayerUiState, taking palette, config
 * and the dispatch function from composition locals. Every control turns user input into a
 * PlayerUiAction passed to dispatch, so the screen holds no playback state of its own beyond
 * scroll positions. PlaybackScreen stacks the status overlay and artwork behind a scrolling column
 * with the top bar, track text, transport rows, seek bar and a three-slot reaction or audiobook
 * row. FullWidthButtonRow decides whether a row of buttons shares the width or scrolls, and
 * RiffSeekBar maps taps, drags and accessibility requests to a 0..1 fraction.
 */
package link.roadio.riff.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import link.roadio.riff.player.core.playback.AudiobookSpeed

/**
 * Fixed height in dp that PlaybackScreen gives the seek bar.
 */
const val PLAYBACK_SEEK_HEIGHT_DP = 64f

@Composable
fun PlaybackScreen(state: PlayerUiState, night: Boolean) {
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    val dispatch = LocalRiffDispatch.current
    // Keyed on dispatch, so the same lambda instance is reused across recompositions until
    // dispatch changes; the per-button callbacks below follow the same pattern.
    val toggle = remember(dispatch) { { dispatch(PlayerUiAction.TogglePlaybackSurface) } }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color(palette.background)).backgroundFlipTap(toggle).testTag("screen:PLAYBACK"),
    ) {
        val wide = config.wide
        // Equal width and height counts as not tall, which gives the single five-button transport
        // row.
        val tall = maxHeight > maxWidth
        val scrollState = rememberScrollState()
        // Keeps content clear of both system bars and display cutouts, then adds the screen edge
        // margin inside that area.
        val safeModifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
            .padding(uiDimension("screenEdgeMargin"))
        RiffStatusOverlay(playbackStatusLine(state.playbackDiagnostics), artworkBackdrop = true)
        // Wide layouts pin a square, full-height artwork to the right edge; otherwise a full-width
        // square sits below the top bar, pushed down by TOP_BAR_DP plus 24dp.
        val artworkModifier = if (wide) {
            Modifier.fillMaxHeight().aspectRatio(1f).align(Alignment.CenterEnd)
        } else {
            Modifier
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                .padding(uiDimension("targetSpacingMin"))
                .align(Alignment.TopCenter)
                .padding(top = (TOP_BAR_DP + 24f).dp)
                .fillMaxWidth()
                .aspectRatio(1f)
        }
        // The config value is treated as a 0..255 alpha, so 128 gives about 0.50; Artwork clamps
        // anything outside 0..1.
        Artwork(state.nowPlaying.artwork.bitmap, night, config.int("behavior.artworkAlpha") / 255f, artworkModifier)
        BoxWithConstraints(modifier = safeModifier.testTag("playback:safe")) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(scrollState, reverseScrolling = true).heightIn(min = maxHeight),
                verticalArrangement = Arrangement.Top,
            ) {
                RiffTopBar(
                    actions = listOf(TopActionSpec("flip", "Switch to library", action = PlayerUiAction.TogglePlaybackSurface)),
                    wide = wide,
                )
                // This spacer and the one after the track text share the leftover height between
                // the top bar and the controls.
                Spacer(Modifier.weight(1f))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center) {
                        RiffText(state.nowPlaying.title, uiTextSize("textTitlePlayback"), palette.text, Modifier.fillMaxWidth(), bold = true, artworkBackdrop = true)
                        Spacer(Modifier.height(PLAYBACK_TITLE_ARTIST_GAP_DP.dp))
                        RiffText(state.nowPlaying.artist, 44f, palette.primary, Modifier.fillMaxWidth(), bold = true, artworkBackdrop = true)
                        Spacer(Modifier.height(PLAYBACK_ARTIST_ALBUM_GAP_DP.dp))
                        RiffText(state.nowPlaying.album, 32f, palette.muted, Modifier.fillMaxWidth(), artworkBackdrop = true)
                        // The chapter line and its spacer appear only when a chapter is present.
                        state.nowPlaying.chapter?.let {
                            Spacer(Modifier.height(PLAYBACK_ALBUM_CHAPTER_GAP_DP.dp))
                            RiffText(it, uiTextSize("textSecondary"), palette.muted, Modifier.fillMaxWidth(), artworkBackdrop = true)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Portrait splits the transport into previous/next, then shuffle/play/repeat; the
                // numbers are button ids understood by PlaybackTransportRow.
                if (tall) {
                    PlaybackTransportRow(state, wide, listOf(1, 3))
                    Spacer(Modifier.height(uiDimension("targetSpacingMin")))
                    PlaybackTransportRow(state, wide, listOf(0, 2, 4))
                } else {
                    PlaybackTransportRow(state, wide, listOf(0, 1, 2, 3, 4))
                }
                // positionFraction is drawn as is; RiffSeekBar clamps it to 0..1.
                val seek = state.nowPlaying.positionFraction
                val seekEnabled = state.nowPlaying.canSeek
                val onSeek = remember(dispatch) { { fraction: Float -> dispatch(PlayerUiAction.Seek(fraction)) } }
                RiffSeekBar(
                    value = seek,
                    onSeek = onSeek,
                    enabled = seekEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(PLAYBACK_SEEK_HEIGHT_DP.dp)
                        .testTag("playback:seek"),
                )
                val playbackId = state.nowPlaying.mediaId
                // A missing media id or no stored entry for its key both fall back to a default
                // ReactionState.
                val currentReaction = playbackId?.let { state.reactions[trackReactionKey(it)] } ?: ReactionState()
                // The when branches are tested in order for each slot. For an effective book with
                // book-title context the row is speed, blank, bookmark. For an effective book
                // whose other conditions send it to the later branches it is speed, dislike, like.
                // For a track with neither book-title context nor AI reaction eligibility all
                // three slots are blank, and otherwise the row is ban, dislike, like.
                FullWidthButtonRow(
                    buttonCount = 3,
                    modifier = Modifier.fillMaxWidth().height(uiDimension("playbackButtonHeight")),
                ) { index, buttonModifier ->
                    when {
                        index == 0 && state.nowPlaying.effectiveBook -> {
                            // The next speed is used only in the spoken description, so users hear
                            // what a tap will change the speed to.
                            val nextSpeed = state.audiobookSpeed.next()
                            val onSpeed = remember(dispatch) { { dispatch(PlayerUiAction.AdvanceAudiobookSpeed) } }
                            val onReset = remember(dispatch) { { dispatch(PlayerUiAction.ResetAudiobookSpeed) } }
                            // The badge shows the current speed label, and the secondary click
                            // resets the speed to NORMAL. The button needs both available storage
                            // and a media id to be enabled.
                            RiffIconButton(
                                icon = "ban",
                                label = "Audiobook speed ${state.audiobookSpeed.label}; change to ${nextSpeed.label}",
                                enabled = state.selectedStorageAvailable && playbackId != null,
                                wide = wide,
                                onClick = onSpeed,
                                onLongClickLabel = "Reset audiobook speed to ${AudiobookSpeed.NORMAL.label}",
                                onLongClick = onReset,
                                modifier = buttonModifier,
                                text = state.audiobookSpeed.label,
                            )
                        }
                        state.nowPlaying.bookTitleContext || !state.nowPlaying.aiReactionEligible -> {
                            // Only slot 2 carries a control in this branch; the other slots become
                            // blank spacers so the remaining buttons keep their positions.
                            if (index == 2 && state.nowPlaying.bookTitleContext) {
                                val onBookmark = remember(dispatch) { { dispatch(PlayerUiAction.MarkBookmark) } }
                                RiffIconButton(
                                    "bookmark_add",
                                    "Bookmark current position",
                                    enabled = state.bookmarkMarkAllowed && playbackId != null,
                                    wide = wide,
                                    onClick = onBookmark,
                                    modifier = buttonModifier,
                                )
                            } else {
                                Spacer(buttonModifier)
                            }
                        }
                        index == 0 -> {
                            val isBan = currentReaction.ownBanned
                            // Always sends ownBanned = true whatever isBan is; the filled icon
                            // only shows the state the reaction map reports.
                            val onBan = remember(dispatch) { { dispatch(PlayerUiAction.SetCurrentReaction(toggleBan = true)) } }
                            RiffIconButton(
                                if (isBan) "ban_filled" else "ban", "Ban current track", selected = isBan, enabled = playbackId != null, wide = wide, onClick = onBan, modifier = buttonModifier,
                            )
                        }
                        index == 1 -> {
                            val isDislike = currentReaction.preference == Preference.DISLIKED
                            // Sends DISLIKED even when the track is already disliked; the selected
                            // flag and icon come from the stored reaction.
                            val onDislike = remember(dispatch) { { dispatch(PlayerUiAction.SetCurrentReaction(preference = Preference.DISLIKED)) } }
                            RiffIconButton(
                                if (isDislike) "dislike_filled" else "dislike", "Dislike current track", selected = isDislike, enabled = playbackId != null, wide = wide, onClick = onDislike, modifier = buttonModifier,
                            )
                        }
                        else -> {
                            val isLiked = currentReaction.preference == Preference.LIKED
                            val onLike = remember(dispatch) { { dispatch(PlayerUiAction.SetCurrentReaction(preference = Preference.LIKED)) } }
                            RiffIconButton(
                                if (isLiked) "like_filled" else "like", "Like current track", selected = isLiked, enabled = playbackId != null, wide = wide, onClick = onLike, modifier = buttonModifier,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each entry in indices picks the button for one slot: 0 shuffle, 1 previous, 2 play/pause, 3
 * next, and any other value repeat. For example, listOf(1, 3) puts previous in slot 0 and next in
 * slot 1.
 */
@Composable
fun PlaybackTransportRow(state: PlayerUiState, wide: Boolean, indices: List<Int>) {
    val dispatch = LocalRiffDispatch.current
    FullWidthButtonRow(indices.size, Modifier.fillMaxWidth().height(uiDimension("playbackButtonHeight"))) { index, modifier ->
        when (indices[index]) {
            0 -> {
                val onShuffle = remember(dispatch) { { dispatch(PlayerUiAction.ToggleShuffle) } }
                RiffIconButton(
                    "shuffle",
                    "Shuffle ${if (state.nowPlaying.shuffle) "on" else "off"}",
                    selected = state.nowPlaying.shuffle,
                    wide = wide,
                    onClick = onShuffle,
                    modifier = modifier,
                )
            }
            1 -> {
                val onPrevious = remember(dispatch) { { dispatch(PlayerUiAction.Previous) } }
                RiffIconButton("rew", "Previous", wide = wide, onClick = onPrevious, modifier = modifier)
            }
            2 -> {
                val onPlay = remember(dispatch) { { dispatch(PlayerUiAction.TogglePlayback) } }
                // Icon and label both follow nowPlaying.playing, while the action is the same
                // toggle in either state.
                RiffIconButton(if (state.nowPlaying.playing) "pause" else "play", if (state.nowPlaying.playing) "Pause" else "Play", wide = wide, onClick = onPlay, modifier = modifier)
            }
            3 -> {
                val onNext = remember(dispatch) { { dispatch(PlayerUiAction.Next) } }
                RiffIconButton("fwd", "Next", wide = wide, onClick = onNext, modifier = modifier)
            }
            else -> {
                val onRepeat = remember(dispatch) { { dispatch(PlayerUiAction.ToggleRepeat) } }
                RiffIconButton("repeat", "Repeat ${if (state.nowPlaying.repeat) "on" else "off"}", selected = state.nowPlaying.repeat, wide = wide, onClick = onRepeat, modifier = modifier)
            }
        }
    }
}

/**
 * Fills the area inside the system bars and cutouts and clips to it, so a long single-line status
 * cannot draw outside the screen.
 */
@Composable
fun RiffStatusOverlay(value: String, artworkBackdrop: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
            .clipToBounds()
            .testTag("status:viewport"),
        contentAlignment = Alignment.TopStart,
    ) {
        // AbsoluteAlignment keeps the line at the physical top-left even in right-to-left layouts,
        // matching the left text alignment in RiffStatusLine.
        RiffStatusLine(value, artworkBackdrop = artworkBackdrop, modifier = Modifier.align(AbsoluteAlignment.TopLeft))
    }
}

@Composable
fun RiffStatusLine(value: String, artworkBackdrop: Boolean = false, modifier: Modifier = Modifier) {
    val config = LocalRiffConfig.current
    // Nothing is shown when status lines are disabled or there is no text.
    if (!config.boolean("behavior.enableStatusLines") || value.isEmpty()) return
    // Text size comes from config in sp rather than from the shared text-size table used by the
    // other labels.
    val textSp = config.float("behavior.statusLineTextSp")
    val palette = LocalRiffPalette.current
    RiffText(
        value,
        sizeSp = textSp,
        color = palette.muted,
        modifier = modifier
            .fillMaxWidth()
            .testTag("status-line")
            .clearAndSetSemantics { },
        textAlign = TextAlign.Left,
        maxLines = 1,
        artworkBackdrop = artworkBackdrop,
    )
}

/**
 * Shows the track bitmap cropped to fill the given bounds, or a day or night default drawable when
 * there is no bitmap. Either way the alpha is clamped to 0..1, so 1.2 draws fully opaque.
 */
@Composable
fun Artwork(bitmap: Bitmap?, night: Boolean, alpha: Float, modifier: Modifier) {
    val artworkModifier = modifier.alpha(alpha.coerceIn(0f, 1f))
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), "Track artwork", artworkModifier, contentScale = ContentScale.Crop)
    } else {
        RiffDrawable(if (night) "ic_default_artwork_night" else "ic_default_artwork_day", "Track artwork", artworkModifier)
    }
}

/**
 * Lays out buttonCount slots and calls button with each slot index and a modifier sized for that
 * layout. The caller decides what goes in each slot, including a Spacer for an empty one.
 */
@Composable
fun FullWidthButtonRow(
    buttonCount: Int,
    modifier: Modifier,
    button: @Composable (Int, Modifier) -> Unit,
) {
    val targetSize = uiDimension("touchTargetMin")
    val gap = uiDimension("targetSpacingMin")
    BoxWithConstraints(modifier = modifier) {
        // Buttons share the width when the minimum targets fit; otherwise the row scrolls.
        val requiredWidth = targetSize * buttonCount + gap * (buttonCount - 1)
        val fits = maxWidth >= requiredWidth
        Row(
            modifier = Modifier
                .fillMaxSize()
                .then(if (fits) Modifier else Modifier.horizontalScroll(rememberScrollState())),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(buttonCount) { index ->
                if (index > 0) Spacer(Modifier.width(uiDimension("targetSpacingMin")))
                // Weight splits the width left after the gaps equally; in the scrolling case each
                // button keeps the minimum target width.
                button(index, if (fits) Modifier.weight(1f).fillMaxHeight() else Modifier.width(uiDimension("touchTargetMin")).fillMaxHeight())
            }
        }
    }
}

/**
 * Draws a horizontal track with a progress line and a knob, and reports positions through onSeek,
 * always clamped to 0..1. Accessibility exposes the same range as a progress bar.
 */
@Composable
fun RiffSeekBar(value: Float, onSeek: (Float) -> Unit, modifier: Modifier, enabled: Boolean = true) {
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    val fraction = value.coerceIn(0f, 1f)
    Canvas(
        modifier = modifier
            .contrastHalo(if (config.night) Color.Black else Color.White)
            .semantics {
                contentDescription = "Playback position"
                progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
                if (!enabled) disabled()
                // The setProgress handler returns true to report the request as handled, and is
                // only installed when enabled.
                if (enabled) setProgress { target -> onSeek(target.coerceIn(0f, 1f)); true }
            }
            .then(if (enabled) {
                Modifier
                    .pointerInput(onSeek) {
                        detectTapGestures { offset -> onSeek((offset.x / size.width).coerceIn(0f, 1f)) }
                    }
                    .pointerInput(onSeek) {
                        detectHorizontalDragGestures(
                            onDragStart = { offset -> onSeek((offset.x / size.width).coerceIn(0f, 1f)) },
                            onHorizontalDrag = { change, _ ->
                                onSeek((change.position.x / size.width).coerceIn(0f, 1f))
                                change.consume()
                            },
                        )
                    }
                    .focusable()
            } else disabledBackgroundFlipBlocker(false)),
    ) {
        // Track ends are inset by the knob radius, so the knob stays on the canvas at 0 and 1. At
        // density 3 on a 600px canvas, left is 36, right is 564 and a fraction of 0.5 puts the
        // knob at 300.
        val centreY = size.height / 2f
        val left = 12.dp.toPx()
        val right = size.width - 12.dp.toPx()
        val knobX = left + ((right - left) * fraction)
        // The outline track is drawn first and the thicker primary line over it, from the left end
        // to the knob.
        drawLine(Color(palette.outline), Offset(left, centreY), Offset(right, centreY), strokeWidth = 4.dp.toPx())
        drawLine(Color(palette.primary), Offset(left, centreY), Offset(knobX, centreY), strokeWidth = 6.dp.toPx())
        drawCircle(Color(palette.primary), 12.dp.toPx(), Offset(knobX, centreY))
    }
}
