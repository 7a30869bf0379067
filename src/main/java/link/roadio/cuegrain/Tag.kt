/*
 * Holds one key/value tag; original defaults to value when omitted.
 */
package link.roadio.cuegrain

data class Tag(
    val key: String,
    val value: String,
    val original: String = value,
    val location: String? = null,
    val formatKey: String? = null
)
