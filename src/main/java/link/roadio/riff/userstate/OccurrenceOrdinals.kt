/*
 * Maps a key back to its ordinal by binary search over ordinals ordered by key, taken from a
 * stored list or else built once by sortedOrdinals. validateOrdinalIndex checks that a stored list
 * holds every ordinal in range with strictly rising keys, which the search relies on.
 */
package link.roadio.riff.userstate

/** Looks up ordinals by key; the sorted order is built lazily when no stored order is given. */
public class OccurrenceOrdinals(
    private val size: Int,
    stored: List<Int>,
    private val key: (Int) -> Long,
) {
    private val order: List<Int> by lazy {
        if (stored.isEmpty()) sortedOrdinals(size, key) else stored
    }

    public fun find(id: Long): Int? {
        if (size == 0) return null
        val position = order.binarySearch { key(it).compareTo(id) }
        // A miss yields a negative insertion point, which getOrNull turns into null.
        return order.getOrNull(position)
    }
}

internal fun sortedOrdinals(size: Int, key: (Int) -> Long): List<Int> {
    val keys = LongArray(size) { key(it) }
    return keys.indices.sortedWith { left, right -> keys[left].compareTo(keys[right]) }
}

internal fun validateOrdinalIndex(order: List<Int>, size: Int, key: (Int) -> Long) {
    if (order.isEmpty()) return
    require(order.size == size)
    var previous = 0L
    order.forEachIndexed { index, ordinal ->
        require(ordinal in 0..<size)
        val current = key(ordinal)
        if (index != 0) require(previous < current)
        previous = current
    }
}
