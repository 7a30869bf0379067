/*
 * Orders queue occurrences by shuffleOrdinal. Any element that is not a PlaybackQueueOccurrence
 * makes the cast throw ClassCastException.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.storage.PlaybackQueueOccurrence

class ShuffleOrdinalComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val left = left as PlaybackQueueOccurrence
        val right = right as PlaybackQueueOccurrence
        return compareValues(left.shuffleOrdinal, right.shuffleOrdinal)
    }
}
