/*
 * Maps occurrence ids to ordinals with a fixed-size open-addressing table built once from the
 * list; lookups probe linearly until they hit the key or an empty slot.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.storage.PlaybackQueueOccurrence

internal class QueueOccurrenceIndex(occurrences: List<PlaybackQueueOccurrence>) {
    /**
     * This is a power of two of at least twice the count: 5 occurrences give 9, then 8, then 16
     * slots. A free slot therefore always ends a probe, and multiplyExact throws on overflow.
     */
    private val capacity = (Integer.highestOneBit(maxOf(2, Math.multiplyExact(occurrences.size, 2) - 1)) shl 1)
    private val keys = LongArray(capacity)
    private val ordinals = IntArray(capacity) { -1 }

    init {
        // Open addressing with linear probing; -1 marks an empty slot.
        for (occurrence in occurrences) {
            var index = slot(occurrence.occurrenceId)
            while (ordinals[index] != -1) {
                // A duplicate occurrenceId throws.
                require(keys[index] != occurrence.occurrenceId)
                index = index + 1 and (capacity - 1)
            }
            keys[index] = occurrence.occurrenceId
            ordinals[index] = occurrence.ordinal
        }
    }

    fun get(key: Long): Int? {
        var index = slot(key)
        while (true) {
            val ordinal = ordinals[index]
            if (ordinal == -1) return null
            if (keys[index] == key) return ordinal
            index = index + 1 and (capacity - 1)
        }
    }

    /**
     * Masking with capacity - 1 keeps the slot in range, even for negative hashes.
     */
    private fun slot(key: Long) = key.hashCode() and capacity - 1
}
