/*
 * Holds paired x and y knots; construction requires sorted x, matching sizes, at least two knots
 * and finite y.
 */
package link.roadio.riff.indexer.android.level2

/** Piecewise linear interpolation over ascending x knots, clamped to the end values. */
internal data class LinearCalibrator(val x: List<Double>, val y: List<Double>) {
    init {
        require(x.size == y.size && x.size >= 2)
        require(x.zipWithNext().all { it.first <= it.second })
        require(y.all { it.isFinite() })
    }

    fun interpolate(value: Double): Double {
        if (value <= x.first()) return y.first()
        for (index in 1 until x.size) {
            if (value <= x[index]) {
                val start = x[index - 1]
                val span = x[index] - start
                // Repeated x knots give a zero span, so the later y is returned instead of
                // dividing by zero.
                if (span <= 0) return y[index]
                // For example, x=[0,2] and y=[10,20] map 0.5 to 10 + 0.25*10 = 12.5.
                return y[index - 1] + ((value - start) / span) * (y[index] - y[index - 1])
            }
        }
        return y.last()
    }
}
