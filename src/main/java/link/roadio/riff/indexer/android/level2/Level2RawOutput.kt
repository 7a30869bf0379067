/*
 * Holds per-row model output arrays plus the inference time in milliseconds.
 */
package link.roadio.riff.indexer.android.level2

data class Level2RawOutput(
    val values: Array<FloatArray>,
    val logVariances: Array<FloatArray>,
    val genreLogits: Array<FloatArray>,
    val inferenceMillis: Long,
)
