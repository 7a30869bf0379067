/*
 * Holds a fixed grid of candidate counts over valence and arousal, where each axis covers its own
 * AiAxisRange and the counts are kept in one flat array. A cell can be read by grid index or by
 * mapping valence and arousal values through the stored ranges. The constructor is private, so
 * instances come only from empty, which has every cell zero, or from fromCounts, which copies the
 * given array.
 */
package link.roadio.riff.player.core.selection

import kotlin.math.floor
import kotlin.math.roundToInt

class AiHeatmap private constructor(
    val valenceCells: Int,
    val arousalCells: Int,
    val valenceRange: AiAxisRange,
    val arousalRange: AiAxisRange,
    private val candidateCounts: IntArray
) {
    init {
        validateAiHeatmapCells(valenceCells)
        validateAiHeatmapCells(arousalCells)
        // The flat array must hold exactly one count per cell, and no count may be negative.
        require(candidateCounts.size == valenceCells * arousalCells)
        candidateCounts.forEach { count -> require(count >= 0) }
    }

    fun candidateCount(valenceCell: Int, arousalCell: Int): Int {
        require(valenceCell in 0 until valenceCells)
        require(arousalCell in 0 until arousalCells)
        // Row-major layout with one row per arousal cell: with 32 valence cells, arousalCell 2 and
        // valenceCell 5 read index 2*32+5 = 69.
        return candidateCounts[(arousalCell * valenceCells) + valenceCell]
    }

    /**
     * Uses this heatmap's own ranges, so a value lands in the same cell it was counted in when the
     * heatmap was built.
     */
    fun candidateCount(valence: Float, arousal: Float): Int = candidateCount(
        valenceCell = aiHeatmapCell(valence, valenceCells, valenceRange),
        arousalCell = aiHeatmapCell(arousal, arousalCells, arousalRange)
    )

    companion object {
        fun empty(valenceCells: Int = AI_HEATMAP_DEFAULT_CELLS, arousalCells: Int = AI_HEATMAP_DEFAULT_CELLS): AiHeatmap {
            // Cell counts are checked before they size the IntArray below.
            validateAiHeatmapCells(valenceCells)
            validateAiHeatmapCells(arousalCells)
            return AiHeatmap(
                valenceCells = valenceCells,
                arousalCells = arousalCells,
                valenceRange = AiAxisRange.FULL,
                arousalRange = AiAxisRange.FULL,
                candidateCounts = IntArray(valenceCells * arousalCells)
            )
        }

        internal fun fromCounts(
            valenceCells: Int,
            arousalCells: Int,
            counts: IntArray,
            valenceRange: AiAxisRange = AiAxisRange.FULL,
            arousalRange: AiAxisRange = AiAxisRange.FULL
        ): AiHeatmap {
            validateAiHeatmapCells(valenceCells)
            validateAiHeatmapCells(arousalCells)
            require(counts.size == valenceCells * arousalCells)
            // Copying means later writes to the caller's array cannot change this heatmap.
            return AiHeatmap(valenceCells, arousalCells, valenceRange, arousalRange, counts.copyOf())
        }
    }
}

/*
 * Builds an ARGB heatmap image from a grid of per-cell candidate counts over two value axes in
 * [-1, 1]. fittedAiAxisRange picks a padded axis window, and aiHeatmapCell maps a value to a cell
 * index within such a window. rasterizeAiHeatmap splits the pixels into proportional cells,
 * colours each pixel with a four-corner gradient over the windowed values, and takes its alpha
 * from the cell's count. aiSmptePlacement separately fits a centred 4:3 rectangle.
 */
private const val AI_VIEWPORT_MINIMUM_BASE_SPAN = 0.10f

private const val AI_VIEWPORT_PADDING_FACTOR = 1.10f

const val AI_HEATMAP_MIN_CELLS = 1

const val AI_HEATMAP_DEFAULT_CELLS = 32

const val AI_HEATMAP_MAX_CELLS = 128

const val AI_HEATMAP_ALPHA_LEVELS = 7

/**
 * The window always includes selection, pads the spread by 10% with a 0.10 floor, and caps at 2.
 * Example: values [0.98] with selection 1.0 give spread 0.02, so span 0.11 around 0.99, which is
 * 0.935..1.045, shifted to 0.89..1.0. Empty values return FULL after only selection has been
 * checked.
 */
fun fittedAiAxisRange(values: List<Float>, selection: Float): AiAxisRange {
    require(selection.isFinite() && selection in -1f..1f)
    if (values.isEmpty()) return AiAxisRange.FULL
    values.forEach { value -> require(value.isFinite() && value in -1f..1f) }
    val correctedValues = values + selection
    val required = correctedValues.max() - correctedValues.min()
    val span = (required.coerceAtLeast(AI_VIEWPORT_MINIMUM_BASE_SPAN) * AI_VIEWPORT_PADDING_FACTOR)
        .coerceAtMost(2f)
    val center = (correctedValues.min() + correctedValues.max()) / 2f
    var start = center - span / 2f
    var endInclusive = center + span / 2f
    // Shift the window back inside [-1, 1] without shrinking it.
    if (start < -1f) {
        endInclusive += -1f - start
        start = -1f
    }
    if (endInclusive > 1f) {
        start -= endInclusive - 1f
        endInclusive = 1f
    }
    // These clamps only absorb float rounding when the span is the full 2.
    return AiAxisRange(start.coerceAtLeast(-1f), endInclusive.coerceAtMost(1f))
}

fun rasterizeAiHeatmap(
    heatmap: AiHeatmap,
    width: Int,
    height: Int,
    rtl: Boolean,
    style: AiHeatmapRenderStyle,
): AiHeatmapRaster {
    require(width > 0)
    require(height > 0)
    // Pixels that are never written, such as cell corners, stay 0, which is fully transparent.
    val pixels = IntArray(width * height)
    for (verticalBin in 0 until heatmap.arousalCells) {
        // The index is flipped so value bin 0 fills the bottom rows: with 4 cells and height 100
        // it covers rows 75 to 99.
        val valueBin = heatmap.arousalCells - 1 - verticalBin
        val top = proportionalBoundary(valueBin, height, heatmap.arousalCells)
        val bottom = proportionalBoundary(valueBin + 1, height, heatmap.arousalCells)
        for (leftValentBin in 0 until heatmap.valenceCells) {
            // Counts stay indexed by value bin; under rtl only the physical column is mirrored.
            val physicalBin = if (rtl) heatmap.valenceCells - 1 - leftValentBin else leftValentBin
            val left = proportionalBoundary(physicalBin, width, heatmap.valenceCells)
            val right = proportionalBoundary(physicalBin + 1, width, heatmap.valenceCells)
            val count = heatmap.candidateCount(leftValentBin, verticalBin)
            val alpha = style.alphaForCandidateCount(count)
            // If there are more cells than pixels, some cells get zero extent and draw nothing.
            for (row in top until bottom) for (column in left until right) {
                // Corner pixels of each cell stay transparent.
                if ((column == left || column == right - 1) && (row == top || row == bottom - 1)) continue
                pixels[row * width + column] = interpolateAiGradientPixel(
                    style,
                    column,
                    row,
                    width,
                    height,
                    rtl,
                    alpha,
                    heatmap.valenceRange,
                    heatmap.arousalRange,
                )
            }
        }
    }
    return AiHeatmapRaster(width, height, pixels)
}

fun aiSmptePlacement(
    viewportWidth: Float,
    viewportHeight: Float,
): AiSmptePlacement {
    require(viewportWidth > 0f && viewportHeight > 0f)
    // Largest centered 4:3 area that fits the viewport.
    val unit = minOf(viewportWidth / 4f, viewportHeight / 3f)
    // For 1920x1200, unit is min(480, 400) = 400, which gives 1600x1200 offset 160 horizontally.
    val width = 4f * unit
    val height = unit * 3f
    return AiSmptePlacement(
        (viewportWidth - width) / 2f,
        (viewportHeight - height) / 2f,
        width,
        height,
    )
}

fun aiHeatmapCell(
    value: Float,
    cells: Int,
    range: AiAxisRange = AiAxisRange.FULL,
): Int {
    require(value.isFinite() && value in -1f..1f)
    validateAiHeatmapCells(cells)
    // The clamp keeps a fraction of exactly 1 in the last cell: with 32 cells, 32 becomes 31, and
    // fractions below 0 land in cell 0.
    return floor(range.fraction(value) * cells).toInt().coerceIn(0, cells - 1)
}

/**
 * Uses the bit length of count − 1 to map counts to indexes 0..6 by powers of two: 0→0, 1–8→1,
 * 9–16→2, 17–32→3, 33–64→4, 65–128→5, above 128→6.
 */
fun aiHeatmapAlphaIndex(candidateCount: Int): Int {
    require(candidateCount >= 0)
    if (candidateCount == 0) return 0
    val bitLength = Int.SIZE_BITS - (candidateCount - 1).countLeadingZeroBits()
    return if (bitLength <= 3) 1 else (bitLength - 2).coerceAtMost(6)
}

/**
 * Accepts Int or Long and range-checks as Long before narrowing, so a large Long cannot wrap into
 * range.
 */
fun validateAiHeatmapCells(value: Any): Int {
    val cells = when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("AI heatmap cell count must be an integer")
    }
    require(cells in AI_HEATMAP_MIN_CELLS..AI_HEATMAP_MAX_CELLS) {
        "AI heatmap cell count must be from $AI_HEATMAP_MIN_CELLS through $AI_HEATMAP_MAX_CELLS"
    }
    return cells.toInt()
}

/**
 * Long math keeps index × extent from overflowing, and consecutive boundaries tile the extent with
 * no gaps, e.g. extent 10 over 3 cells gives 0, 3, 6, 10.
 */
private fun proportionalBoundary(index: Int, extent: Int, cells: Int): Int =
    (index.toLong() * extent / cells).toInt()

private fun interpolateAiGradientPixel(
    style: AiHeatmapRenderStyle,
    physicalX: Int,
    physicalY: Int,
    width: Int,
    height: Int,
    rtl: Boolean,
    alpha: Int,
    valenceRange: AiAxisRange,
    arousalRange: AiAxisRange,
): Int {
    // Position is measured across the whole raster rather than the cell, so the gradient runs
    // continuously, and rtl reverses it so colours follow value. x and y rescale values from [-1,
    // 1] to 0..1, and a higher arousal value gives a smaller y, closer to the top colours.
    val horizontalUnit = if (width == 1) 0f else physicalX.toFloat() / (width - 1).toFloat()
    val verticalUnit = if (height == 1) 0f else physicalY.toFloat() / (height - 1).toFloat()
    val valueUnit = if (rtl) 1f - horizontalUnit else horizontalUnit
    val x = (valenceRange.valueAt(valueUnit) + 1f) / 2f
    val y = (1f - arousalRange.valueAt(1f - verticalUnit)) / 2f
    val top = interpolateRgb(style.topLeft, style.topRight, x)
    val bottom = interpolateRgb(style.bottomLeft, style.bottomRight, x)
    val rgb = interpolateRgb(top, bottom, y) and 0x00FFFFFF
    return (alpha shl 24) or rgb
}

/**
 * Blends each 8-bit channel linearly and rounds, e.g. 0x00 to 0xFF at 0.5 gives 0x80; the caller
 * masks off the opaque alpha set here.
 */
private fun interpolateRgb(start: Int, end: Int, fraction: Float): Int =
    fun(shift: Int): Int {
        val lowChannel = (start ushr shift) and 0xFF
        val highChannel = (end ushr shift) and 0xFF
        return (lowChannel + ((highChannel - lowChannel) * fraction)).roundToInt().coerceIn(0, 255)
    }.let { channel -> (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0) }
