/*
 * Pairs a required high Long with an optional low Long that defaults to null.
 */
package link.roadio.cuegrain.identity

data class MediaIdentity(
    val high: Long,
    val low: Long? = null,
)
