/*
 * Exposes a native routine that turns three fixed-length 32 kHz PCM excerpts into log-mel
 * spectrograms, checking sizes and finiteness on both sides of the native call.
 */
package link.roadio.riff.indexer.android.level2

internal object Level2AudioFeatures {
    const val SAMPLE_RATE: Int = 32_000
    const val EXCERPT_SAMPLES: Int = 320_000
    const val EXCERPT_COUNT: Int = 3
    const val PCM_FLOAT_COUNT: Int = EXCERPT_SAMPLES * EXCERPT_COUNT
    const val MEL_BINS: Int = 64
    const val FRAMES: Int = 1_000
    const val LOG_MEL_FLOAT_COUNT: Int = MEL_BINS * FRAMES * EXCERPT_COUNT

    /**
     * Runs on first use of the object, such as a computeLogMel call; const values are inlined at
     * use sites, so reading them does not load the library.
     */
    init {
        System.loadLibrary("riff_level2_audio")
    }

    fun computeLogMel(pcm: FloatArray): FloatArray {
        require(pcm.size == PCM_FLOAT_COUNT)
        val result = nativeComputeLogMel(pcm)
        require(result.size == LOG_MEL_FLOAT_COUNT)
        require(result.all(Float::isFinite))
        return result
    }

    private external fun nativeComputeLogMel(pcm: FloatArray): FloatArray
}
