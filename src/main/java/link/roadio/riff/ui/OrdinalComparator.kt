/*
 * Orders queue occurrences by ordinal. Comparing anything other than a PlaybackQueueOccurrence
 * throws ClassCastException.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.storage.PlaybackQueueOccurrence

class OrdinalComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val left = left as PlaybackQueueOccurrence
        val right = right as PlaybackQueueOccurrence
        return compareValues(left.ordinal, right.ordinal)
    }
}
