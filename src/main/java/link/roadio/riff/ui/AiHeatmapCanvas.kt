/*
 * Draws an arousal/valence picker: a heatmap raster, or the ic_smpte_bars drawable while no raster
 * is ready, under a crosshair marker, with tap, drag and accessibility actions that report points
 * through onPointChanged. AiCanvasWithStatus stacks fixed text labels over AvCanvas. AvCanvas
 * keeps the canvas size and the last raster as state, and a LaunchedEffect rebuilds the raster off
 * the main thread whenever heatmap, size, layout direction or style changes. The axis ranges are
 * read from the raster that is shown, and pointer input restarts when they change, so taps map to
 * the same ranges the picture uses.
 */
package link.roadio.riff.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.roadio.riff.player.core.selection.AiAxisRange
import link.roadio.riff.player.core.selection.AiHeatmap
import link.roadio.riff.player.core.selection.AiHeatmapRenderStyle
import link.roadio.riff.player.core.selection.aiSmptePlacement
import link.roadio.riff.player.core.selection.rasterizeAiHeatmap

@Composable
internal fun AiCanvasWithStatus(
    selection: AiSelectionUiState,
    heatmap: AiHeatmap?,
    enabled: Boolean,
    style: AiHeatmapRenderStyle,
    letterboxColor: Int,
    statusText: String?,
    statusTextSp: Float,
    night: Boolean,
    onPointChanged: (Float, Float) -> Unit,
    modifier: Modifier,
) {
    // The canvas is placed first, so every label is drawn on top of it.
    Box(modifier) {
        AvCanvas(selection, heatmap, enabled, style, letterboxColor, onPointChanged, Modifier.fillMaxSize())
        // Forcing Ltr keeps "A" at the top left and "V" at the bottom right in every locale, and
        // absolutePadding ignores direction too. AvCanvas sits outside this provider, so it still
        // reads the real direction for its rtl flag.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The labels are removed from the accessibility tree because the canvas's own
            // contentDescription already speaks the values and the disclaimer.
            Box(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                AiCanvasText("A", statusTextSp, night, TextAlign.Left, Modifier.align(Alignment.TopStart).absolutePadding(left = AI_CANVAS_TEXT_INSET_DP.dp, top = AI_CANVAS_TEXT_INSET_DP.dp))
                statusText?.let {
                    AiCanvasText(
                        it, statusTextSp, night, TextAlign.Center,
                        Modifier.align(Alignment.TopCenter).fillMaxWidth().absolutePadding(left = AI_CANVAS_TEXT_INSET_DP.dp, top = AI_CANVAS_TEXT_INSET_DP.dp, right = AI_CANVAS_TEXT_INSET_DP.dp),
                    )
                }
                AiCanvasText("V", statusTextSp, night, TextAlign.Right, Modifier.align(Alignment.BottomEnd).absolutePadding(right = AI_CANVAS_TEXT_INSET_DP.dp, bottom = AI_CANVAS_TEXT_INSET_DP.dp))
                AiCanvasText(
                    "AI can make mistakes.", statusTextSp, night, TextAlign.Center,
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().absolutePadding(left = AI_CANVAS_TEXT_INSET_DP.dp, right = AI_CANVAS_TEXT_INSET_DP.dp, bottom = AI_CANVAS_TEXT_INSET_DP.dp),
                )
            }
        }
    }
}

@Composable
internal fun AiCanvasText(value: String, sizeSp: Float, night: Boolean, textAlign: TextAlign, modifier: Modifier) {
    // The text colour and the backdrop colour passed below are always opposites, so the glyphs
    // contrast with their backdrop in both night and day modes.
    val style = TextStyle(
        color = if (night) Color.White else Color.Black,
        fontSize = sizeSp.sp,
        fontFamily = FontFamily.Monospace,
        textAlign = textAlign,
    )
    GlyphBackdropText(
        value,
        style,
        modifier,
        if (night) Color.Black else Color.White,
        1,
        false,
    )
}

@Composable
internal fun AvCanvas(
    selection: AiSelectionUiState,
    heatmap: AiHeatmap?,
    enabled: Boolean,
    style: AiHeatmapRenderStyle,
    letterboxColor: Int,
    onPointChanged: (Float, Float) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val shape = RoundedCornerShape(16.dp)
    val palette = LocalRiffPalette.current
    val config = LocalRiffConfig.current
    var focused by remember { mutableStateOf(false) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Holds the last raster together with the size, direction and style it was made for, so it can
    // be checked against the current ones.
    var renderedHeatmap by remember { mutableStateOf<RenderedAiHeatmap?>(null) }
    // Ignore a raster that no longer matches the current size, direction or style;
    // the LaunchedEffect below replaces it asynchronously.
    val rendered = renderedHeatmap?.takeIf {
        it.width == canvasSize.width && it.height == canvasSize.height && it.rtl == rtl && it.style == style
    }
    // Until a matching raster exists, FULL ranges are used, so accessibility steps and pointer
    // mapping still work before rendering finishes.
    val arousalRange = rendered?.heatmap?.arousalRange ?: AiAxisRange.FULL
    val valenceRange = rendered?.heatmap?.valenceRange ?: AiAxisRange.FULL
    // A step is a tenth of the span, so ten accessibility presses cross the whole axis; a span of
    // 2.0 gives a step of 0.2.
    val arousalStep = arousalRange.span / 10f
    val valenceStep = valenceRange.span / 10f
    // Keyed on context, so the drawable is fetched once; the 480x360 bounds are the frame that the
    // placeholder drawing scales from.
    val drawable = remember(context) { UiDrawableRegistry.drawable(context, "ic_smpte_bars").apply { setBounds(0, 0, 480, 360) } }
    // Any key change cancels a running rasterization and starts a new one.
    LaunchedEffect(heatmap, canvasSize, rtl, style) {
        // A null heatmap clears the raster, so the placeholder is drawn again.
        if (heatmap == null) {
            renderedHeatmap = null
            return@LaunchedEffect
        }
        // Before the first layout the size is zero, and Bitmap.createBitmap rejects zero
        // dimensions, so nothing is rendered until a real size arrives.
        if (canvasSize.width <= 0 || canvasSize.height <= 0) return@LaunchedEffect
        // The pixel work runs on Dispatchers.Default; if the keys change meanwhile, the cancelled
        // coroutine throws on returning from withContext, so a stale raster is never assigned.
        renderedHeatmap = withContext(Dispatchers.Default) {
            val raster = rasterizeAiHeatmap(heatmap, canvasSize.width, canvasSize.height, rtl, style)
            val bitmap = Bitmap.createBitmap(raster.width, raster.height, Bitmap.Config.ARGB_8888).apply {
                // The stride equals raster.width, so raster.pixels is read as tightly packed rows
                // of ARGB ints.
                setPixels(raster.pixels, 0, raster.width, 0, 0, raster.width, raster.height)
            }
            // The inputs are recorded with the bitmap so that the takeIf check above can reject it
            // once they change.
            RenderedAiHeatmap(heatmap, bitmap.asImageBitmap(), canvasSize.width, canvasSize.height, rtl, style)
        }
    }
    Box(
        modifier.clip(shape).onFocusChanged { focused = it.isFocused }
            .semantics(mergeDescendants = false) {
                // Describes the current selection, not the raster, so it stays correct while the
                // raster is still rendering.
                contentDescription = "Arousal ${selection.arousal.asAiValue()}; Valence ${selection.valence.asAiValue()}; AI can make mistakes."
                if (enabled) {
                    customActions = listOf(
                        CustomAccessibilityAction("Increase Arousal") {
                            // Clamping keeps the value inside the shown range; with a maximum of
                            // 1.0 and a step of 0.2, an arousal of 0.9 becomes 1.0, not 1.1.
                            onPointChanged((selection.arousal + arousalStep).coerceAtMost(arousalRange.maximum), selection.valence)
                            true
                        },
                        CustomAccessibilityAction("Decrease Arousal") {
                            onPointChanged((selection.arousal - arousalStep).coerceAtLeast(arousalRange.minimum), selection.valence)
                            true
                        },
                        CustomAccessibilityAction("Increase Valence") {
                            onPointChanged(selection.arousal, (selection.valence + valenceStep).coerceAtMost(valenceRange.maximum))
                            true
                        },
                        CustomAccessibilityAction("Decrease Valence") {
                            onPointChanged(selection.arousal, (selection.valence - valenceStep).coerceAtLeast(valenceRange.minimum))
                            true
                        },
                    )
                } else {
                    // When disabled, the node is marked disabled and all actions are cleared, so
                    // nothing can move the point.
                    disabled()
                    customActions = emptyList()
                }
            }
            .focusable(enabled)
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSize = it }
                .pointerInput(enabled, rtl, arousalRange, valenceRange) {
                    // Returning early installs no handler, so a disabled canvas ignores touches.
                    if (!enabled) return@pointerInput
                    detectTapGestures { offset ->
                        aiPointFromCanvas(offset.x, offset.y, size.width.toFloat(), size.height.toFloat(), rtl, arousalRange, valenceRange).also {
                            onPointChanged(it.arousal, it.valence)
                        }
                    }
                }
                .pointerInput(enabled, rtl, arousalRange, valenceRange) {
                    if (!enabled) return@pointerInput
                    // The start offset is reported at once, so pressing and dragging moves the
                    // point immediately rather than after the first movement.
                    detectDragGestures(
                        onDragStart = { offset -> onPointChanged(aiPointFromCanvas(offset.x, offset.y, size.width.toFloat(), size.height.toFloat(), rtl, arousalRange, valenceRange).arousal, aiPointFromCanvas(offset.x, offset.y, size.width.toFloat(), size.height.toFloat(), rtl, arousalRange, valenceRange).valence) },
                        onDrag = { change, _ ->
                            change.consume()
                            val point = aiPointFromCanvas(change.position.x, change.position.y, size.width.toFloat(), size.height.toFloat(), rtl, arousalRange, valenceRange)
                            onPointChanged(point.arousal, point.valence)
                        },
                    )
                },
        ) {
            // The letterbox colour fills the whole canvas first, covering any area the raster or
            // placeholder leaves bare.
            drawRect(Color(letterboxColor))

            val bitmap = rendered?.image
            // Without a raster, the 480x360 drawable is scaled into the placement rectangle; a
            // placement width of 240 gives an x scale of 0.5. restoreToCount undoes the translate
            // and scale so later drawing is unaffected.
            if (bitmap == null) {
                val placement = aiSmptePlacement(size.width, size.height)
                val canvas = drawContext.canvas.nativeCanvas
                val count = canvas.save()
                canvas.translate(placement.left, placement.top)
                canvas.scale(placement.width / 480f, placement.height / 360f)
                drawable.draw(canvas)
                canvas.restoreToCount(count)
            } else {
                // Drawn at the origin with no scaling; this fits because the takeIf check
                // guarantees the raster has the canvas size.
                drawImage(bitmap)
            }
        }
        // The marker is drawn only with a matching raster, because that raster's ranges define
        // where a point sits on the canvas.
        if (rendered != null) {
            Canvas(Modifier.matchParentSize().contrastHalo(if (config.night) Color.Black else Color.White)) {
                // The marker is mapped with the same ranges as the raster beneath it, so it lines
                // up with the heatmap.
                val current = aiPointToCanvas(AiPoint(selection.arousal, selection.valence), size.width, size.height, rtl, requireNotNull(rendered).heatmap.arousalRange, rendered.heatmap.valenceRange)
                val primary = Color(palette.primary)
                // Full-length vertical and horizontal lines cross at the selection, and a circle
                // of radius 17 with a stroke width of 3 marks that point.
                drawLine(primary, Offset(current.x, 0f), Offset(current.x, size.height), 2f)
                drawLine(primary, Offset(0f, current.y), Offset(size.width, current.y), 2f)
                drawCircle(primary, 17f, Offset(current.x, current.y), style = Stroke(3f))
            }
        }
        // The outline is drawn last so it sits above everything; it becomes 3.dp thick and takes
        // the focus ring colour only when the canvas is both focused and enabled.
        RiffStateOutline(
            Modifier.matchParentSize(),
            Color(if (focused && enabled) palette.focusRing else palette.outline),
            shape,
            if (focused && enabled) 3.dp else 2.dp,
            true,
        )
    }
}
