/*
 * Declares a cancellation view: a cancelled flag plus an ensureAvailable check that implementers
 * provide.
 */
package link.roadio.cuegrain.identity

interface MediaIdentityCancellation {
    val cancelled: Boolean

    fun ensureAvailable()
}
