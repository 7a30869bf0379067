/*
 * Turns a list of millisecond markers into seek targets for next and previous. Every method first
 * filters the list through usable, so a malformed list gives no marker targets.
 */
package link.roadio.riff.player.playback

internal object TocTransportPolicy {
    fun usable(markersMs: List<Long>): List<Long> {
        // The list must have at least two markers, none negative, in strictly increasing order;
        // otherwise it is dropped whole.
        val valid = markersMs.size > 1 && markersMs.none { it < 0L } && markersMs.zipWithNext().all { (a, b) -> a < b }
        return if (valid) markersMs else emptyList()
    }

    fun nextTarget(markersMs: List<Long>, positionMs: Long): Long? =
        usable(markersMs).firstOrNull { it > positionMs.coerceAtLeast(0L) }

    fun previousItemEntryTarget(markersMs: List<Long>): Long =
        usable(markersMs).lastOrNull() ?: 0L

    /**
     * With marks 30000 and 60000 and threshold 3000, position 65000 returns 60000 and 61000
     * returns 30000, but 1000 returns null.
     */
    fun previousTarget(markersMs: List<Long>, positionMs: Long, restartThresholdMs: Long): Long? {
        require(restartThresholdMs >= 0L)
        val marks = usable(markersMs)
        if (marks.isEmpty()) return null
        val position = positionMs.coerceAtLeast(0L)
        val anchors = (listOf(0L) + marks).distinct().sorted()
        val current = anchors.lastOrNull { it <= position } ?: 0L
        if (position - current > restartThresholdMs) return current
        return anchors.lastOrNull { it < current }
    }
}
