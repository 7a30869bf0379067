/*
 * CUE sheet text with the charset it was decoded with, how that charset was chosen, and the
 * detector's answer when one chose it.
 */
package link.roadio.cuegrain

public data class DecodedCue(
    val text: String,
    val charset: String,
    val basis: String,
    val detection: EncodingDetection? = null,
)
