/*
 * A detector's answer: the charset (null when unknown), whether the guess is reliable, and how many
 * bytes the detector consumed.
 */
package link.roadio.cuegrain

public data class EncodingDetection(
    val charset: String?,
    val isReliable: Boolean,
    val bytesConsumed: Int,
)
