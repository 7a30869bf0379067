/*
 * Kinds of analysis a decoder job performs, with FULL_LOUDNESS run singly and the others three at
 * a time.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class DecoderWorkload {
    AI,
    LOUDNESS,
    LOUDNESS_AI,
    FULL_LOUDNESS,
    ;

    val defaultParallelism: Int
        get() = when (this) {
            FULL_LOUDNESS -> 1
            else -> 3
        }

    companion object {
        fun of(loudness: Boolean, ai: Boolean): DecoderWorkload {
            // Throws IllegalArgumentException when neither is requested; this never returns
            // FULL_LOUDNESS.
            require(loudness || ai)
            return when {
                loudness && ai -> LOUDNESS_AI
                loudness -> LOUDNESS
                else -> AI
            }
        }
    }
}
