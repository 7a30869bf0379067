/*
 * Converts decibel gains to the stored fixed-point Short, first shifting values measured against
 * another loudness reference onto the shared target.
 */
package link.roadio.riff.indexer.core.replaygain

import kotlin.math.abs
import kotlin.math.floor

/**
 * Gain is encoded as signed 1/256 dB. Each source reference is normalised to a
 * -18 LUFS target; values that are not finite or fall outside the Short range
 * yield null.
 */
object ReplayGainMath {
    private const val TARGET_REFERENCE_LUFS: Double = -18.0

    fun q8(db: Double): Short? {
        if (!db.isFinite()) return null
        val scaled = db * 256.0
        // Rounds half away from zero, so scaled 0.5 gives 1 and -0.5 gives -1.
        val rounded = if (scaled >= 0) floor(scaled + 0.5) else -floor(
            abs(scaled) + 0.5,
        )
        if (rounded !in -32768.0..32767.0) return null
        return rounded.toInt().toShort()
    }

    /**
     * Example: -6 dB at a -23 LUFS reference becomes -6 + 5 = -1 dB, encoded as -256.
     */
    fun atReference(sourceGainDb: Double, sourceReferenceLufs: Double): Short? =
        q8(sourceGainDb + (TARGET_REFERENCE_LUFS - sourceReferenceLufs))
}
