/*
 * Holds at most 128 entries, evicting the least recently accessed one beyond that.
 */
package link.roadio.cuetree

// Access-ordered map that drops the least recently used entry beyond 128 entries.
internal class BoundedCache : LinkedHashMap<Int, Any?>(128, .75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Any?>?): Boolean = size > 128
}
