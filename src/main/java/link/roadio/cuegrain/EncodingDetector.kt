/*
 * Guesses the charset of legacy text.
 */
package link.roadio.cuegrain

public interface EncodingDetector {
    public fun detect(input: ByteArray): EncodingDetection
}
