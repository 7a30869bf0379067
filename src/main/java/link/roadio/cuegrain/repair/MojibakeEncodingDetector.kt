/*
 * Contract for detecting the encoding of a byte array, which also exposes a revision string.
 */
package link.roadio.cuegrain.repair

interface MojibakeEncodingDetector {
    val revision: String

    fun detect(input: ByteArray): MojibakeEncodingDetection
}
