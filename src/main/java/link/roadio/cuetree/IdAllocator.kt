/*
 * Hands out catalog ids: random ones from next, or ids derived from content when the allocator
 * supports them.
 */
package link.roadio.cuetree

interface IdAllocator {
    fun next(): Long

    /** An id derived from a domain and its identity material; null when the allocator has none. */
    fun contentId(domain: String, material: ByteArray): Long? = null
}
