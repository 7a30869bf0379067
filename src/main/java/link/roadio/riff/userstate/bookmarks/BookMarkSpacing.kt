/*
 * Decides whether a candidate bookmark sits at least a minimum distance from every existing mark,
 * measuring across consecutive items by adding up their durations.
 */
package link.roadio.riff.userstate.bookmarks

object BookMarkSpacing {
    /**
     * This default is in seconds, but evaluate takes microseconds, so it must be multiplied by
     * 1_000_000 before it is passed in.
     */
    const val DEFAULT_MIN_SPACING_SECONDS = 15L

    fun evaluate(
        marks: List<BookMarkPosition>,
        durationsUs: Map<Int, Long?>,
        candidate: BookMarkPosition,
        currentDurationUs: Long?,
        minimumUs: Long,
    ): BookMarkAdmission {
        require(minimumUs > 0)
        if (candidate.ordinal < 0 || candidate.positionUs < 0) return BookMarkAdmission.UNKNOWN_DISTANCE
        // The first mark whose distance is unknown ends the scan, even if a later mark would be
        // too close; an empty list gives ALLOWED.
        for (mark in marks) {
            if (mark.ordinal < 0 || mark.positionUs < 0) return BookMarkAdmission.UNKNOWN_DISTANCE
            val distance = distanceUs(mark, candidate, durationsUs, currentDurationUs) ?: return BookMarkAdmission.UNKNOWN_DISTANCE
            // A distance exactly equal to the minimum is still allowed.
            if (distance < minimumUs) return BookMarkAdmission.TOO_CLOSE
        }
        return BookMarkAdmission.ALLOWED
    }

    private fun distanceUs(
        mark: BookMarkPosition,
        candidate: BookMarkPosition,
        durationsUs: Map<Int, Long?>,
        currentDurationUs: Long?,
    ): Long? {
        if (mark.ordinal == candidate.ordinal) {
            // Both positions are non-negative at this point, so the subtraction cannot overflow.
            return kotlin.math.abs(mark.positionUs - candidate.positionUs)
        }
        val (start, end) = if (mark.ordinal < candidate.ordinal) mark to candidate else candidate to mark
        return try {
            // Example: start at 50_000_000 in item 2, item 2 lasting 60_000_000, end at 5_000_000
            // in item 3 gives -50_000_000 + 60_000_000 + 5_000_000 = 15_000_000.
            var distance = -start.positionUs
            for (ordinal in start.ordinal until end.ordinal) {
                val duration =
                    if (ordinal == candidate.ordinal && currentDurationUs != null) currentDurationUs
                    else durationsUs[ordinal]
                // A missing or non-positive duration, or a start offset beyond its own item's
                // length, makes the gap unmeasurable.
                if (duration == null || duration <= 0L ||
                    (ordinal == start.ordinal && duration < start.positionUs)
                ) {
                    return null
                }
                distance = Math.addExact(distance, duration)
            }
            Math.addExact(distance, end.positionUs).takeIf { it >= 0L }
        } catch (_: ArithmeticException) {
            null
        }
    }
}
