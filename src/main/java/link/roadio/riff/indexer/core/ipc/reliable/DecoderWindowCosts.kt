/*
 * Keeps the latest 32 decoder costs in a sliding window and derives their mean and a
 * two-standard-error bound. Once the window is full, add evicts the oldest cost, while count keeps
 * the total ever added.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

internal class DecoderWindowCosts {
    private val recent = ArrayDeque<Double>()
    var count = 0L
        private set

    val size: Int
    get() = this.recent.size

    val mean: Double
        get() {
            // Requires at least one cost, since first() throws on an empty window. Summing offsets
            // from the first cost keeps the total small: 1e9+1 and 1e9+3 give 1e9+1 plus 2/2, so
            // 1e9+2.
            val base = this.recent.first()
            var total = 0.0
            for (value in this.recent) total += value - base
            return base + total / this.size
        }

    fun add(cost: Double) {
        if (this.recent.size == 32) this.recent.removeFirst()
        this.recent.addLast(cost)
        this.count++
    }

    // Mean shifted by two standard errors of the recent costs in the given direction.
    fun bound(direction: Int): Double {
        // Under two costs there is no spread, so direction 1 yields positive infinity and -1
        // negative infinity.
        if (this.size < 2) return direction * Double.POSITIVE_INFINITY
        val mean = this.mean
        var variance = 0.0
        for (cost in this.recent) {
            val delta = cost - mean
            variance += delta * delta
        }
        // Summed squares over n(n-1) equal sample variance over n, the squared standard error.
        return mean + direction * 2 *
            sqrt(variance / (this.size * (this.size - 1.0)))
    }
}
