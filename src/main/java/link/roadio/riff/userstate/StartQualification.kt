/*
 * Counts an interval between observations only when the earlier observation reported playing.
 */
package link.roadio.riff.userstate

/** Qualifies once more than [thresholdMs] of playing time has been observed. */
class StartQualification(private val thresholdMs: Long) {
    var qualified = false
        private set
    private var elapsed = 0L
    private var last: Long? = null
    private var wasPlaying = false

    init {
        require(thresholdMs > 0L)
    }

    fun observe(
        now: Long,
        playing: Boolean,
    ): Boolean {
        last?.let {
            require(now >= it)
            if (wasPlaying) elapsed = Math.addExact(elapsed, now - it)
        }
        last = now
        wasPlaying = playing
        // The threshold must be exceeded. With a threshold of 1000, playing at 0 and 1000 does not
        // qualify, but a further observation at 1001 does, and true is returned only that once.
        if (qualified || elapsed <= thresholdMs) return false
        qualified = true
        return true
    }
}
