/*
 * A checked sub-range of -1..1 that converts axis values to 0..1 fractions and back, clamping
 * anything outside the range.
 */
package link.roadio.riff.player.core.selection

data class AiAxisRange(val minimum: Float, val maximum: Float) {
    init {
        require(minimum.isFinite() && maximum.isFinite())
        require(minimum >= -1f && maximum <= 1f && minimum < maximum)
    }

    val span: Float get() = maximum - minimum

    fun fraction(value: Float): Float {
        require(value.isFinite())
        // The init check minimum < maximum keeps span positive, so this never divides by zero;
        // with range -0.5..0.5, value 0 gives 0.5.
        return ((value - minimum) / span).coerceIn(0f, 1f)
    }

    fun valueAt(fraction: Float): Float {
        require(fraction.isFinite())
        return (minimum + (fraction.coerceIn(0f, 1f) * span))
    }

    companion object {
        val FULL = AiAxisRange(-1f, 1f)
    }
}
