/*
 * Represents a non-negative timestamp as a tick count over a positive tick rate. Two values are
 * compared by exact cross-multiplication, and a value can be floored to milliseconds. Both use
 * BigInteger, so products of two Longs never overflow.
 */
package link.roadio.cuegrain

/**
 * A timestamp expressed by an exact rational number of ticks per second.
 *
 * Container media clocks cannot be collapsed into milliseconds without either losing timeline precision or
 * overflowing `Long`. This value therefore preserves the source tick count and time scale, while
 * [milliseconds] provides a playback-friendly projection.
 */
public data class MediaTime(
    /** Number of [timescale] ticks. */
    public val ticks: Long,
    /** Ticks per second. */
    public val timescale: Long,
) : Comparable<MediaTime> {
    init {
        // Rejects negative ticks and a zero or negative timescale with IllegalArgumentException,
        // which keeps the division in milliseconds defined.
        require(ticks >= 0 && timescale > 0)
    }

    override fun compareTo(other: MediaTime): Int {
        // Compares the fractions ticks/timescale by cross-multiplying, so 1/2 and 2/4 compare as
        // equal. For milliseconds, 1001 ticks at 30000 gives 1001000/30000, which floors to 33.
        return java.math.BigInteger.valueOf(ticks)
            .multiply(java.math.BigInteger.valueOf(other.timescale))
            .compareTo(java.math.BigInteger.valueOf(other.ticks).multiply(java.math.BigInteger.valueOf(timescale)))
    }

    /** Floor to milliseconds; throws [ArithmeticException] when the result does not fit in a `Long`. */
    public fun milliseconds(): Long =
        java.math.BigInteger.valueOf(ticks)
            .multiply(java.math.BigInteger.valueOf(1_000))
            .divide(java.math.BigInteger.valueOf(timescale))
            .longValueExact()
}
