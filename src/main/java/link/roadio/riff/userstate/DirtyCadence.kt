/*
 * Tracks pending changes to decide when a save is due, keeping only the first and the latest
 * change times until clear.
 */
package link.roadio.riff.userstate

/** Debounce due a soft delay after the last change, but no later than a hard delay after the first. */
class DirtyCadence(
    private val softMs: Long = 5_000L,
    private val hardMs: Long = 30_000L,
) {
    private var first: Long? = null
    private var last: Long? = null

    init {
        require(softMs > 0L)
        require(hardMs >= softMs)
    }

    fun changed(now: Long) {
        require(now >= 0L)
        first = first ?: now
        last = now
    }

    fun deadline(): Long? {
        val firstChange = first ?: return null
        // With the defaults, changes at 0 and 2000 give min(30000, 7000) = 7000. Changes every few
        // seconds from 0 to 28000 give min(30000, 33000) = 30000. addExact throws on overflow.
        return minOf(Math.addExact(firstChange, hardMs), Math.addExact(checkNotNull(last), softMs))
    }

    fun due(now: Long): Boolean = deadline()?.let { now >= it } == true

    fun clear() {
        first = null
        last = null
    }

    fun copy() = DirtyCadence(softMs, hardMs).also { cadence ->
            cadence.first = first
            cadence.last = last
        }
}
