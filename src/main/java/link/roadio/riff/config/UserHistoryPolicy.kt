/*
 * Fixes the history file's size limits and the default weight and per-step decay.
 */
package link.roadio.riff.config

import kotlin.math.pow

/** History file layout and decay parameters. */
object UserHistoryPolicy {

    const val DEFAULT_WEIGHT = 46.41669257526021
    const val DEFAULT_DECAY = 0.9892280131939755

    const val CAPACITY = 382
    const val ALIGNMENT = 4096
    /**
     * Three alignment units: 4096 × 3 = 12288.
     */
    const val MAX_FILE_BYTES = 12_288
    /**
     * Worked check: DEFAULT_DECAY to the power 381 is about 0.016, so the default keeps 1.6
     * percent and passes.
     */
    fun validateDecay(value: Double) {
        require(
            value.isFinite() &&
                value > 0.0 && value < 1.0 &&
                value.pow(CAPACITY - 1) >= 0.01,
        ) {
            "History decay must retain at least one percent at the adopted capacity"
        }
    }
}
