/*
 * Shows a full-screen outline of a physical reference object (a payment-size card, a US note, or a
 * euro note of a chosen denomination). The user drags until the outline matches the real object,
 * and the view then reports horizontal and vertical pixels per inch. Layout is rebuilt from the
 * view size by geometry() on every draw and touch. The bottom-bar hit rectangles and text plates
 * that touch handling and clipping read are filled in during onDraw, so they always reflect the
 * last frame drawn. Candidate pixels-per-millimetre values and starting sizes are mirrored into
 * the shared session on every change. onSizeChanged then either keeps them and re-derives the
 * starting sizes, or resets everything for a new session.
 */
package link.roadio.riff.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * drawable resolves icons by resource-style name, onCancel runs when the cancel control is tapped,
 * and onAccept receives x and y pixels per inch only after the implied diagonal passes the range
 * check in accept.
 */
class CalibrationScreenView(
    context: Context,
    private val session: CalibrationSessionState,
    palette: UiPalette,
    var drawable: (String) -> Drawable,
    private val onCancel: () -> Unit,
    private val onAccept: (Float, Float) -> Unit,
) : View(context) {
    /**
     * Millimetre constants describe the physical references and MIN/MAX_DIAGONAL are in inches.
     * Most fractions multiply Geometry.scale, the shorter view side. Corner, feather and shadow
     * fractions multiply the outline width, and control fractions multiply the control height.
     * EURO_WIDTHS_MM, EURO_LABELS and the icon list in denominationIcon are all indexed by
     * euroIndex, so they must keep the same length.
     */
    private companion object {
        const val CARD_WIDTH_MM = 85.6f
        const val CARD_HEIGHT_MM = 53.98f
        const val US_NOTE_WIDTH_MM = 66.29f
        val EURO_WIDTHS_MM = listOf(62f, 67f, 72f, 77f)
        val EURO_LABELS = listOf("€5", "€10", "€20", "€50")
        const val MILLIMETRES_PER_INCH = 25.4f
        const val MIN_SCALE = .2f
        const val MIN_DIAGONAL = 4f
        const val MAX_DIAGONAL = 20f
        const val PADDING_FRACTION = .025f
        const val CONTROL_HEIGHT_FRACTION = .14f
        const val INSTRUCTION_LINE_HEIGHT_MULTIPLIER = 1.12f
        const val CONTROL_CONTENT_GAP_FRACTION = .08f
        const val CONTROL_TEXT_FRACTION = .28f
        const val MENU_ITEM_HEIGHT_FRACTION = .16f
        const val MENU_WIDTH_FRACTION = .42f
        const val MENU_TEXT_FRACTION = .30f
        const val CONTROL_CORNER_RADIUS_FRACTION = .20f
        const val STROKE_FRACTION = .008f
        const val NOTE_RADIUS_FRACTION = .006f
        const val CARD_RADIUS_FRACTION = .037f
        const val MAGNETIC_STRIPE_WIDTH_FRACTION = .23527232f
        const val MAGNETIC_STRIPE_CENTRE_FRACTION = .22230455f
        const val HATCH_PERIOD_FRACTION = .018f
        const val HATCH_WIDTH_FRACTION = .006f
        const val FEATHER_RADIUS_FRACTION = .025f
        const val FEATHER_OFFSET_FRACTION = .012f
        const val TEXT_BOX_RADIUS_FRACTION = .024f
        const val INITIAL_CAP = .88f
        const val INITIAL_REDUCTION = .98f
        const val GAP_FRACTION = .02f
        const val ACTION_WIDTH_SHARE = .30f
        const val SELECTOR_WIDTH_SHARE = .20f
        const val DRAG_ACTIVATION_FRACTION = .01f
        const val ACTION_ICON_FRACTION = .68f
        const val SELECTOR_ICON_FRACTION = .42f
        const val DENSITY_LABEL_TEXT_FRACTION = .055f
        const val DENSITY_LABEL_INSET_FRACTION = .015f
        const val INACTIVE_PLATE_ALPHA = 51
    }

    /**
     * Mode.ordinal is what the session stores and Mode.entries[index] restores it, so reordering
     * entries changes how stored indices are read back.
     */
    private enum class Mode { CARD, US_NOTE, EURO_NOTE }
    private enum class Menu { NONE, EURO }
    /**
     * scale is min(width, height). canvas is the padded area above the controls, and bar is the
     * control strip along the bottom, separated from canvas by a GAP_FRACTION gap.
     */
    private data class Geometry(val screenWidth: Float, val screenHeight: Float, val scale: Float, val canvas: RectF, val bar: RectF)

    /**
     * These paints are shared by every draw method, so each method sets the colour, style, size
     * and mask filter it needs rather than relying on what an earlier method left behind.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hatch = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Restored from the session; when the session has no value, the 1f fallbacks hold until
     * resetCandidate or reflowInitialBounds computes real sizes.
     */
    private var mode = Mode.entries[session.modeIndex]
    private var menu = Menu.NONE
    private var euroIndex = session.euroIndex
    private var candidateXPxPerMm = session.candidateXPxPerMm ?: 1f
    private var candidateYPxPerMm = session.candidateYPxPerMm ?: 1f
    private var initialWidth = session.initialWidth ?: 1f
    private var initialHeight = session.initialHeight ?: 1f
    /**
     * Error text appended as the last instruction line by instructionLines; only resetCandidate
     * clears it.
     */
    private var message = ""
    /**
     * lastX/lastY hold the previous applied drag point so each move applies an incremental delta,
     * while downX/downY keep the press point for the activation-distance test.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * dragEligible is decided on press; dragging flips once movement passes the activation
     * distance, and an up without dragging is treated as a tap.
     */
    private var dragEligible = false
    private var dragging = false
    /**
     * Filled by drawBottomBar and drawMenu during onDraw, so taps are tested against the last
     * drawn layout; before the first draw they are empty and contain no point.
     */
    private val modeRect = RectF()
    private val euroRect = RectF()
    private val cancelRect = RectF()
    private val okRect = RectF()
    private val menuRects = mutableListOf<RectF>()
    /**
     * Set by drawInstructions and drawProposedDensity and combined into protectedTextPlates by
     * drawTemplate, which is why onDraw must run those two first.
     */
    private val guidancePlate = RectF()
    private val densityPlate = RectF()
    private val protectedTextPlates = Path()

    /**
     * Redraws only when the assigned palette differs from the current one.
     */
    var palette = palette
        set(value) { if (field != value) { field = value; invalidate() } }

    init {
        // The feathered outline shadow uses BlurMaskFilter, which hardware-accelerated drawing
        // does not apply, so the view renders in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isFocusable = true
        contentDescription = "Screen calibration; drag anywhere above the buttons to resize the reference outline"
    }

    /**
     * With a restored session, the user's candidate is kept and only the starting sizes are
     * recomputed for the new dimensions (for example after rotation); otherwise the candidate is
     * reset to a fresh starting scale.
     */
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        if (session.isInitialized) reflowInitialBounds() else resetCandidate()
    }

    /**
     * Order matters: the text plates must be measured before drawTemplate clips them out, the bar
     * must be laid out before taps use its rects, and the menu is drawn last so it covers
     * everything beneath it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val g = geometry()
        canvas.drawColor(palette.background)
        drawInstructions(canvas, g)
        drawProposedDensity(canvas, g)
        drawTemplate(canvas, g)
        drawBottomBar(canvas, g)
        if (menu != Menu.NONE) drawMenu(canvas, g)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && e.actionIndex != 0) return false
        val g = geometry()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = e.x; lastY = e.y
                downX = e.x
                downY = e.y
                // A press that starts on the bar or while the menu is open can never drag, so it
                // ends as a tap on release.
                dragEligible = menu == Menu.NONE && inDragSurface(e.x, e.y, g)
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragEligible && e.pointerCount == 1) {
                    if (!dragging) {
                        // The activation distance is 1% of the shorter side, e.g. 10.8 px on a
                        // 1080 px wide view; smaller moves are consumed without changing anything.
                        val activationDistance = g.scale * DRAG_ACTIVATION_FRACTION
                        if (!CalibrationAdjustment.hasReachedActivationDistance(e.x - downX, e.y - downY, activationDistance)) return true
                        dragging = true
                        // Rewinding to the press point makes the first applied delta include the
                        // distance covered during activation, so the threshold does not swallow
                        // part of the drag.
                        lastX = downX
                        lastY = downY
                    }
                    val dx = e.x - lastX
                    val dy = e.y - lastY
                    // Each axis converts px/mm to a pixel size, lets CalibrationAdjustment.apply
                    // adjust it, and divides back by millimetres. E.g. 85.6 mm at 10 px/mm is 856
                    // px, and a result of 877.4 px gives 10.25 px/mm.
                    val (logicalWidth, logicalHeight) = referenceSize(g)
                    // A card constrains both axes, so horizontal and vertical motion scale x and y
                    // independently. The vertical extent passed is canvas top to bar bottom, the
                    // same span a landscape note outline fills.
                    if (mode == Mode.CARD) {
                        candidateXPxPerMm = CalibrationAdjustment.apply(
                            candidateXPxPerMm * logicalWidth,
                            dx,
                            initialWidth,
                            g.canvas.width(),
                            MIN_SCALE,
                        ) / logicalWidth
                        candidateYPxPerMm = CalibrationAdjustment.apply(
                            candidateYPxPerMm * logicalHeight,
                            dy,
                            initialHeight,
                            g.bar.bottom - g.canvas.top,
                            MIN_SCALE,
                        ) / logicalHeight
                    } else if (isPortraitNote(g)) {
                        // A portrait note is measured along its vertical span only, so only dy
                        // counts and x is copied from y to keep the density uniform.
                        candidateYPxPerMm = CalibrationAdjustment.apply(
                            candidateYPxPerMm * logicalHeight,
                            dy,
                            initialHeight,
                            g.canvas.height(),
                            MIN_SCALE,
                        ) / logicalHeight
                        candidateXPxPerMm = candidateYPxPerMm
                    } else {
                        // A landscape note is measured horizontally, so only dx counts and y
                        // mirrors x.
                        candidateXPxPerMm = CalibrationAdjustment.apply(
                            logicalWidth * candidateXPxPerMm,
                            dx,
                            initialWidth,
                            g.canvas.width(),
                            MIN_SCALE,
                        ) / logicalWidth
                        candidateYPxPerMm = candidateXPxPerMm
                    }
                    // Persisting on every applied move keeps the session current even if the view
                    // is recreated mid-drag.
                    saveSession()
                    lastX = e.x; lastY = e.y
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Any release that never activated a drag is a tap, including small wobbles below
                // the activation distance and presses that started outside the drag surface.
                if (!dragging) {
                    handleTap(e.x, e.y, g)
                    performClick()
                }
                dragging = false
                dragEligible = false
            }
            // A cancelled gesture clears drag state and never produces a tap.
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                dragEligible = false
            }
        }
        return true
    }

    /**
     * Overridden so accessibility clicks go through View.performClick; the tap logic itself runs
     * from onTouchEvent.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    private fun handleTap(x: Float, y: Float, g: Geometry) {
        // While the menu is open, every tap closes it. A tap on a row also selects that
        // denomination and resets the candidate, because the reference width changed.
        if (menu != Menu.NONE) {
            val selected = menuRects.indexOfFirst { it.contains(x, y) }
            if (selected >= 0) {
                euroIndex = selected
                session.euroIndex = selected
                menu = Menu.NONE
                resetCandidate()
            } else menu = Menu.NONE
            invalidate(); return
        }
        when {
            modeRect.contains(x, y) -> {
                // Cycling the mode changes the reference size, so the candidate restarts from a
                // fresh starting scale instead of carrying over the old density.
                mode = Mode.entries[CalibrationProposal.nextIndex(mode.ordinal, Mode.entries.size)]
                session.modeIndex = mode.ordinal
                resetCandidate()
            }
            // The euro selector only reacts in euro mode; in other modes a tap on it falls through
            // to the final invalidate.
            euroRect.contains(x, y) && mode == Mode.EURO_NOTE -> menu = Menu.EURO
            cancelRect.contains(x, y) -> onCancel()
            okRect.contains(x, y) -> accept(g)
        }
        invalidate()
    }

    private fun accept(g: Geometry) {
        // Pixels per inch is px/mm × 25.4, and notes report x for both axes. E.g. 16 px/mm gives
        // 406.4 ppi, and a 1080×2340 view implies 2.66 × 5.76 in, a diagonal of about 6.34 in, so
        // it is accepted. A result outside 4–20 in shows the message and reports nothing.
        val xPpi = candidateXPxPerMm * MILLIMETRES_PER_INCH
        val yPpi = if (mode == Mode.CARD) candidateYPxPerMm * MILLIMETRES_PER_INCH else xPpi
        val diagonal = hypot(g.screenWidth / xPpi, g.screenHeight / yPpi)
        if (diagonal !in MIN_DIAGONAL..MAX_DIAGONAL) {
            message = String.format("Implied diagonal %.1f in; adjust and retry", diagonal)
            invalidate()
        } else onAccept(xPpi, yPpi)
    }

    private fun drawTemplate(canvas: Canvas, g: Geometry) {
        val (logicalWidth, logicalHeight) = referenceSize(g)
        val portrait = isPortraitNote(g)
        // The outline is anchored at the canvas top-left. A card uses both candidates. A portrait
        // note spans the canvas width with a measured height, and a landscape note spans canvas
        // top to bar bottom with a measured width.
        val widthPx = if (portrait) g.canvas.width() else candidateXPxPerMm * logicalWidth
        val heightPx = if (mode == Mode.CARD) candidateYPxPerMm * logicalHeight
            else if (portrait) candidateYPxPerMm * logicalHeight else g.bar.bottom - g.canvas.top
        val rect = RectF(g.canvas.left, g.canvas.top, g.canvas.left + widthPx, g.canvas.top + heightPx)
        val stroke = g.scale * STROKE_FRACTION
        val radius = if (mode == Mode.CARD) CARD_RADIUS_FRACTION * widthPx else widthPx * NOTE_RADIUS_FRACTION
        // The clip path is rebuilt each frame from this frame's text plates, so the fill, hatch,
        // stripe and shadow never cover the instruction or density text. The solid border is drawn
        // after the restore and so is not clipped.
        protectedTextPlates.reset()
        val safePlateRadius = textBoxRadius(g)
        protectedTextPlates.addRoundRect(guidancePlate, safePlateRadius, safePlateRadius, Path.Direction.CW)
        protectedTextPlates.addRoundRect(densityPlate, safePlateRadius, safePlateRadius, Path.Direction.CW)

        canvas.save()
        canvas.clipOutPath(protectedTextPlates)

        fill.color = translucent(palette.surface, 85)
        canvas.drawRoundRect(rect, radius, radius, fill)

        canvas.save()
        canvas.clipRect(rect)
        hatch.color = translucent(palette.muted, 102)
        hatch.strokeWidth = g.scale * HATCH_WIDTH_FRACTION
        val spacing = g.scale * HATCH_PERIOD_FRACTION
        // Each hatch line rises at 45°, from the bottom edge to a point heightPx further right on
        // the top edge. Starting at -heightPx lets the first lines cover the lower-left corner,
        // and clipRect trims the overhang. Spacing is 1.8% of scale, e.g. 19.44 px at 1080.
        var offset = -heightPx
        while (offset < widthPx) {
            canvas.drawLine(rect.left + offset, rect.bottom, rect.left + offset + heightPx, rect.top, hatch)
            offset += spacing
        }
        canvas.restore()

        if (mode == Mode.CARD) drawCardMagneticStripe(canvas, rect, radius, g)
        // The blur radius and shadow offset scale with the outline width. The card shadow is its
        // rect extended right and down, while notes get a single line beyond the measured edge
        // (below for portrait, to the right for landscape).
        val blur = FEATHER_RADIUS_FRACTION * widthPx
        line.color = translucent(palette.muted, 136)
        line.strokeWidth = stroke
        line.style = Paint.Style.STROKE
        line.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        val shadowOffset = widthPx * FEATHER_OFFSET_FRACTION
        when {
            mode == Mode.CARD -> canvas.drawRoundRect(
                RectF(rect.left, rect.top, rect.right + shadowOffset, rect.bottom + shadowOffset),
                radius,
                radius,
                line,
            )
            portrait -> canvas.drawLine(rect.left, rect.bottom + shadowOffset, rect.right, rect.bottom + shadowOffset, line)
            else -> canvas.drawLine(rect.right + shadowOffset, rect.top, rect.right + shadowOffset, rect.bottom, line)
        }
        canvas.restore()

        // The mask filter is cleared because the shared line paint is reused for crisp strokes
        // here and in drawMenu.
        line.maskFilter = null
        line.color = palette.text
        line.strokeWidth = stroke
        line.style = Paint.Style.STROKE
        // A card gets its full rounded outline. Notes get only the two edges bounding the measured
        // dimension, since the other span fills the available area.
        when {
            mode == Mode.CARD -> canvas.drawRoundRect(rect, radius, radius, line)
            portrait -> {
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, line)
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, line)
            }
            else -> {
                canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, line)
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, line)
            }
        }
    }

    private fun drawCardMagneticStripe(canvas: Canvas, rect: RectF, cardRadius: Float, g: Geometry) {
        // Stripe position and width derive from the card's short side. The stripe runs vertically
        // near the left edge for a portrait card and horizontally near the top otherwise, and is
        // clipped to the rounded card so its ends follow the corners.
        val cardShort = min(rect.width(), rect.height())
        val stripeWidth = cardShort * MAGNETIC_STRIPE_WIDTH_FRACTION
        val stripeCentre = cardShort * MAGNETIC_STRIPE_CENTRE_FRACTION
        val stripe = if (isPortraitCard(g)) {
            RectF(
                rect.left + stripeCentre - stripeWidth / 2f,
                rect.top,
                rect.left + stripeCentre + stripeWidth / 2f,
                rect.bottom,
            )
        } else {
            RectF(
                rect.left,
                rect.top + stripeCentre - stripeWidth / 2f,
                rect.right,
                rect.top + stripeCentre + stripeWidth / 2f,
            )
        }
        val clip = Path().apply { addRoundRect(rect, cardRadius, cardRadius, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)
        fill.color = translucent(palette.text, 170)
        canvas.drawRect(stripe, fill)
        canvas.restore()
    }

    private fun drawInstructions(canvas: Canvas, g: Geometry) {
        val padding = g.scale * DENSITY_LABEL_INSET_FRACTION
        text.color = palette.text
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textAlign = Paint.Align.CENTER
        text.textSize = g.scale * DENSITY_LABEL_TEXT_FRACTION
        // Lines are wrapped to the canvas width minus four paddings. The plate is centred on the
        // canvas, sits one padding above the canvas bottom, and is clamped to the canvas width.
        // Each baseline is plate.top + padding − ascent plus one line height per preceding line.
        val maxWidth = g.canvas.width() - 4f * padding
        val lines = instructionLines(g).flatMap { wrapInstruction(it, maxWidth) }
        val lineHeight = (text.descent() - text.ascent()) * INSTRUCTION_LINE_HEIGHT_MULTIPLIER
        val contentHeight = lines.size * lineHeight + padding * 2f
        val widestLine = lines.maxOfOrNull { text.measureText(it) } ?: 0f
        val plateWidth = min(g.canvas.width(), widestLine + 4f * padding)
        val plate = RectF(
            g.canvas.centerX() - plateWidth / 2f,
            g.canvas.bottom - padding - contentHeight,
            g.canvas.centerX() + plateWidth / 2f,
            g.canvas.bottom - padding,
        )
        // Recorded so drawTemplate can clip the outline away from this plate.
        guidancePlate.set(plate)
        fill.color = palette.focused
        val radius = textBoxRadius(g)
        canvas.drawRoundRect(plate, radius, radius, fill)
        lines.forEachIndexed { index, value ->
            canvas.drawText(
                value,
                plate.centerX(),
                plate.top + padding - text.ascent() + index * lineHeight,
                text,
            )
        }
    }

    private fun drawProposedDensity(canvas: Canvas, g: Geometry) {
        // Uses the same ppi rule as accept, so the label shows exactly the values that would be
        // reported.
        val xPpi = candidateXPxPerMm * MILLIMETRES_PER_INCH
        val yPpi = if (mode == Mode.CARD) candidateYPxPerMm * MILLIMETRES_PER_INCH else xPpi
        val label = CalibrationProposal.dpiLabel(xPpi, yPpi)
        val padding = g.scale * DENSITY_LABEL_INSET_FRACTION
        text.color = palette.muted
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textAlign = Paint.Align.RIGHT
        text.textSize = g.scale * DENSITY_LABEL_TEXT_FRACTION
        // Right-aligned text is drawn at x = right, and the plate extends half a padding beyond
        // the measured text on every side.
        val right = g.canvas.right - padding
        val baseline = g.canvas.top + padding - text.ascent()
        densityPlate.set(
            right - text.measureText(label) - padding / 2f,
            g.canvas.top + padding / 2f,
            right + padding / 2f,
            baseline + text.descent() + padding / 2f,
        )
        fill.color = palette.focused
        val radius = textBoxRadius(g)
        canvas.drawRoundRect(densityPlate, radius, radius, fill)
        canvas.drawText(label, right, baseline, text)
    }

    private fun drawBottomBar(canvas: Canvas, g: Geometry) {
        val gap = g.scale * GAP_FRACTION
        // Three gaps separate four controls: two selectors at 20% of the remaining width each,
        // cancel at 30%, and OK taking the rest, which also comes to 30%. E.g. a 1026 px bar at
        // scale 1080 has 961.2 px available, giving 192.24, 192.24, 288.36 and 288.36 px.
        val available = g.bar.width() - 3f * gap
        val actionWidth = available * ACTION_WIDTH_SHARE
        val selectorWidth = available * SELECTOR_WIDTH_SHARE
        modeRect.set(g.bar.left, g.bar.top, g.bar.left + selectorWidth, g.bar.bottom)
        euroRect.set(modeRect.right + gap, g.bar.top, modeRect.right + gap + selectorWidth, g.bar.bottom)
        cancelRect.set(euroRect.right + gap, g.bar.top, euroRect.right + gap + actionWidth, g.bar.bottom)
        okRect.set(cancelRect.right + gap, g.bar.top, g.bar.right, g.bar.bottom)
        drawControl(canvas, modeRect, modeLabel(), modeIcon(), true)
        // Outside euro mode this control is drawn disabled with a faded plate and, since
        // denominationIcon returns null, no icon.
        drawControl(
            canvas,
            euroRect,
            "",
            denominationIcon(),
            mode == Mode.EURO_NOTE,
            iconFraction = SELECTOR_ICON_FRACTION,
        )
        drawControl(canvas, cancelRect, "", drawable("ic_cancel"), true)
        drawControl(canvas, okRect, "", drawable("ic_ok"), true)
    }

    private fun drawControl(
        canvas: Canvas,
        rect: RectF,
        label: String,
        icon: Drawable?,
        enabled: Boolean,
        iconFraction: Float? = null,
    ) {
        val radius = rect.height() * CONTROL_CORNER_RADIUS_FRACTION
        fill.color = if (enabled) palette.surface else translucent(palette.surface, INACTIVE_PLATE_ALPHA)
        canvas.drawRoundRect(rect, radius, radius, fill)
        val ink = if (enabled) palette.text else palette.disabledIcon
        // An explicit iconFraction wins. Otherwise icon-only controls use the larger action size
        // and labelled controls the smaller selector size.
        val iconSize = rect.height() * (iconFraction ?: if (label.isBlank()) ACTION_ICON_FRACTION else SELECTOR_ICON_FRACTION)
        icon?.setTint(ink)
        // With a label, the icon, gap and text are centred as one group; the text size is set
        // before measuring so the width matches what is drawn.
        val start = if (label.isBlank()) {
            rect.centerX() - iconSize / 2f
        } else {
            text.textSize = rect.height() * CONTROL_TEXT_FRACTION
            text.typeface = Typeface.DEFAULT
            val total = iconSize + rect.height() * CONTROL_CONTENT_GAP_FRACTION + text.measureText(label)
            rect.centerX() - total / 2f
        }
        icon?.setBounds(
            start.toInt(),
            (rect.centerY() - iconSize / 2f).toInt(),
            (start + iconSize).toInt(),
            (rect.centerY() + iconSize / 2f).toInt(),
        )
        icon?.draw(canvas)
        if (label.isNotBlank()) {
            text.color = ink
            text.textAlign = Paint.Align.LEFT
            text.textSize = rect.height() * CONTROL_TEXT_FRACTION
            text.typeface = Typeface.DEFAULT
            canvas.drawText(
                label,
                start + iconSize + rect.height() * CONTROL_CONTENT_GAP_FRACTION,
                rect.centerY() - (text.ascent() + text.descent()) / 2f,
                text,
            )
        }
    }

    private fun drawMenu(canvas: Canvas, g: Geometry) {
        val items = EURO_LABELS
        val rowHeight = g.scale * MENU_ITEM_HEIGHT_FRACTION
        val width = g.canvas.width() * MENU_WIDTH_FRACTION
        // Rows stack down from the canvas top along its right edge, covering the density label.
        // menuRects is rebuilt in EURO_LABELS order so a row's index is its euroIndex.
        val left = g.canvas.right - width
        menuRects.clear()
        items.forEachIndexed { index, label ->
            val item = RectF(left, g.canvas.top + index * rowHeight, g.canvas.right, g.canvas.top + (index + 1) * rowHeight)
            menuRects += item
            fill.color = palette.surface
            canvas.drawRect(item, fill)
            line.color = palette.text
            line.style = Paint.Style.STROKE
            line.strokeWidth = g.scale * STROKE_FRACTION
            canvas.drawRect(item, line)
            text.color = palette.text
            text.textAlign = Paint.Align.CENTER
            text.textSize = rowHeight * MENU_TEXT_FRACTION
            canvas.drawText(label, item.centerX(), item.centerY() - (text.ascent() + text.descent()) / 2f, text)
        }
    }

    private fun resetCandidate() {
        // Skipped before layout, when there is no size to fit against.
        if (width <= 0 || height <= 0) return
        val g = geometry()
        val (logicalWidth, logicalHeight) = referenceSize(g)
        val scale = initialScale(g, logicalWidth to logicalHeight)
        // The starting pixel sizes are kept as the reference passed to CalibrationAdjustment.apply
        // on every later drag, and both axes start at the same density.
        initialWidth = logicalWidth * scale
        initialHeight = logicalHeight * scale
        candidateXPxPerMm = scale
        candidateYPxPerMm = scale
        saveSession()
        message = ""
        invalidate()
    }

    /**
     * Same starting-size computation as resetCandidate, but the candidate density and message are
     * left untouched so a restored calibration survives a size change.
     */
    private fun reflowInitialBounds() {
        if (width <= 0 || height <= 0) return
        val g = geometry()
        val (logicalWidth, logicalHeight) = referenceSize(g)
        val scale = initialScale(g, logicalWidth to logicalHeight)
        initialWidth = logicalWidth * scale
        initialHeight = logicalHeight * scale
        saveSession()
    }

    private fun initialScale(geometry: Geometry, reference: Pair<Float, Float>): Float =
        if (mode == Mode.CARD) {
            // A card uses the card-specific proposal with its fixed millimetre dimensions, while
            // notes pass the square reference pair from referenceSize.
            CalibrationProposal.orientationInvariantCardInitialScale(
                geometry.screenWidth,
                geometry.screenHeight,
                CARD_WIDTH_MM,
                CARD_HEIGHT_MM,
                PADDING_FRACTION,
                CONTROL_HEIGHT_FRACTION,
                GAP_FRACTION,
                INITIAL_CAP,
                INITIAL_REDUCTION,
            )
        } else {
            CalibrationProposal.orientationInvariantInitialScale(
                geometry.screenWidth,
                geometry.screenHeight,
                reference.first,
                reference.second,
                false,
                PADDING_FRACTION,
                CONTROL_HEIGHT_FRACTION,
                GAP_FRACTION,
                INITIAL_CAP,
                INITIAL_REDUCTION,
            )
        }

    /**
     * Writes every piece of restorable state together so the session never holds a mix of old and
     * new values.
     */
    private fun saveSession() {
        session.modeIndex = mode.ordinal
        session.euroIndex = euroIndex
        session.candidateXPxPerMm = candidateXPxPerMm
        session.candidateYPxPerMm = candidateYPxPerMm
        session.initialWidth = initialWidth
        session.initialHeight = initialHeight
    }

    /**
     * The drag surface is the full view width above the bar top, including the padding and the
     * instruction plate.
     */
    private fun inDragSurface(x: Float, y: Float, geometry: Geometry): Boolean =
        x >= 0f && x < geometry.screenWidth && y >= 0f && y < geometry.bar.top

    /**
     * A square view counts as landscape because the comparison is strict.
     */
    private fun isPortraitNote(geometry: Geometry): Boolean =
        mode != Mode.CARD && geometry.screenHeight > geometry.screenWidth

    private fun isPortraitCard(geometry: Geometry): Boolean =
        mode == Mode.CARD && geometry.screenHeight > geometry.screenWidth

    private fun geometry(): Geometry {
        val screenWidth = width.toFloat()
        val screenHeight = height.toFloat()
        // E.g. 1080×2340 gives scale 1080, padding 27 and bar height 151.2, so canvas is (27, 27,
        // 1053, 2140.2) and bar is (27, 2161.8, 1053, 2313), with a 21.6 px gap between them.
        val scale = min(screenWidth, screenHeight)
        val padding = PADDING_FRACTION * scale
        val right = screenWidth - padding
        val bottom = screenHeight - padding
        val barHeight = scale * CONTROL_HEIGHT_FRACTION
        val canvas = RectF(padding, padding, right, bottom - barHeight - GAP_FRACTION * scale)
        val bar = RectF(padding, bottom - barHeight, right, bottom)
        return Geometry(screenWidth, screenHeight, scale, canvas, bar)
    }

    private fun referenceSize(g: Geometry): Pair<Float, Float> = when (mode) {
        Mode.CARD -> CalibrationProposal.orientationMatchedCardReference(
            g.screenWidth,
            g.screenHeight,
            CARD_WIDTH_MM,
            CARD_HEIGHT_MM,
        )
        // Notes return their single measured width for both values, so whichever axis is measured
        // uses the same millimetre length.
        Mode.US_NOTE -> US_NOTE_WIDTH_MM to US_NOTE_WIDTH_MM
        Mode.EURO_NOTE -> EURO_WIDTHS_MM[euroIndex] to EURO_WIDTHS_MM[euroIndex]
    }
    private fun modeLabel() = when (mode) { Mode.CARD -> "CARD"; Mode.US_NOTE -> "\$US"; Mode.EURO_NOTE -> "€" }
    private fun modeIcon(): Drawable = drawable(when (mode) {
        Mode.CARD -> "ic_scale_card_ruled"
        Mode.US_NOTE, Mode.EURO_NOTE -> "ic_scale_banknote"
    })

    private fun denominationIcon(): Drawable? {
        if (mode != Mode.EURO_NOTE) return null
        return drawable(
            listOf(
                "ic_scale_eur_5",
                "ic_scale_eur_10",
                "ic_scale_eur_20",
                "ic_scale_eur_50",
            )[euroIndex],
        )
    }
    private fun instructionLines(g: Geometry): List<String> {
        val base = when (mode) {
            Mode.CARD -> listOf(
                "SCREEN CALIBRATION",
                "CARD · 85.60 × 53.98 mm",
                "Place card at upper-left.",
                "Drag anywhere above buttons to resize.",
                "Match solid right and bottom borders.",
            )
            Mode.US_NOTE -> listOf(
                "SCREEN CALIBRATION",
                "US NOTE · 66.29 mm",
                "Place note at upper-left.",
                if (!isPortraitNote(g)) "Long edge top-to-bottom; match right border."
                else "Long edge left-to-right; match bottom border.",
                "Drag anywhere above buttons to resize.",
            )
            Mode.EURO_NOTE -> listOf(
                "SCREEN CALIBRATION",
                "EURO NOTE · ${EURO_LABELS[euroIndex]} · ${EURO_WIDTHS_MM[euroIndex].toInt()} mm",
                "Place note at upper-left.",
                if (!isPortraitNote(g)) "Long edge top-to-bottom; match right border."
                else "Long edge left-to-right; match bottom border.",
                "Drag anywhere above buttons to resize.",
            )
        }
        // Any error from accept becomes an extra final line, so it is wrapped and plated like the
        // rest.
        return if (message.isBlank()) base else base + message
    }

    // Greedy word wrap; a single word wider than maxWidth stays on its own line.
    private fun wrapInstruction(value: String, maxWidth: Float): List<String> {
        // A string that already fits is returned unchanged, skipping the word split.
        if (text.measureText(value) <= maxWidth) return listOf(value)
        val lines = mutableListOf<String>()
        var current = ""
        for (word in value.split(' ')) {
            val next = if (current.isEmpty()) word else "$current $word"
            if (current.isNotEmpty() && text.measureText(next) > maxWidth) {
                lines += current
                current = word
            } else {
                current = next
            }
        }
        if (current.isNotEmpty()) lines += current
        return lines
    }

    // Replaces the alpha channel of an ARGB colour.
    private fun translucent(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)
    /**
     * Shared by the drawn plates and the clip path in drawTemplate, so the clipped-out region
     * matches the visible plates exactly.
     */
    private fun textBoxRadius(g: Geometry): Float = g.scale * TEXT_BOX_RADIUS_FRACTION
}
