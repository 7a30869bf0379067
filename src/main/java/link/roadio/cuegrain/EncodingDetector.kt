/*
 * Guesses the charset of legacy text. EncodingDetection carries the charset (null when unknown),
 * whether the guess is reliable, and how many bytes the detector consumed.
 */
package link.roadio.cuegrain

public interface EncodingDetector {
    public fun detect(input: ByteArray): EncodingDetection
}

public data class EncodingDetection(
    val charset: String?,
    val isReliable: Boolean,
    val bytesConsumed: Int,
)
