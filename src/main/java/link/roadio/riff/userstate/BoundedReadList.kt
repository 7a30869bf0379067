/*
 * Presents records fetched by index as a read-only list, caching at most 128 of them.
 */
package link.roadio.riff.userstate

import java.util.RandomAccess

// Read-through list that keeps the 128 most recently read records.
class BoundedReadList<T : Any>(
    override val size: Int,
    private val read: (Int) -> T,
) : AbstractList<T>(), RandomAccess {
    init {
        require(size >= 0)
    }

    /**
     * The true flag sets access order, so a getOrPut hit refreshes its entry, and eviction drops
     * the least recently read index once a 129th index is added.
     */
    private val cache = object : LinkedHashMap<Int, T>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, T>): Boolean {
            return this.size > 128
        }
    }

    @Synchronized
    override fun get(index: Int): T {
        if (index !in 0 until size) throw IndexOutOfBoundsException("Record $index outside $size")
        return cache.getOrPut(index) { read(index) }
    }
}
