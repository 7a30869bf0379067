/*
 * Reports one detection result: the encoding found, whether it is reliable, and how many bytes
 * were consumed.
 */
package link.roadio.cuegrain.repair

data class MojibakeEncodingDetection(
    val encoding: MojibakeEncoding,
    val isReliable: Boolean,
    val bytesConsumed: Int,
)
