/*
 * The order of media ids in catalogs and snapshots: the high part as a signed Long, then the low
 * part with a missing low first. Lookups by high part binary-search the run of that high part.
 */
package link.roadio.cuetree

object IdOrder {
    fun compare(a: MediaId, b: MediaId): Int {
        a.hi.compareTo(b.hi).takeIf { it != 0 }?.let { return it }
        return when {
            a.lo == b.lo -> 0
            a.lo == null -> -1
            b.lo == null -> 1
            else -> a.lo.compareTo(b.lo)
        }
    }

    /** The indices, in order, whose id has this high part; ids must be sorted by [compare]. */
    fun range(size: Int, idAt: (Int) -> MediaId, hi: Long): Iterable<Int> {
        fun bound(upper: Boolean): Int {
            var lo = 0
            var high = size
            while (lo < high) {
                val mid = (lo + high) ushr 1
                val key = idAt(mid).hi
                if (key < hi || upper && key == hi) lo = mid + 1 else high = mid
            }
            return lo
        }
        return bound(false) until bound(true)
    }

    /**
     * Whether the id of a record with these flags answers to target: the same high part and the
     * same low part, or a target without a low part when the record carries the short-id alias
     * (flag 4).
     */
    fun matches(id: MediaId, flags: Int, target: MediaId): Boolean =
        id.hi == target.hi && (id.lo == target.lo || target.lo == null && flags and Flags.SHRT != 0)
}
