/*
 * Abstracts an XXH3 hasher that hashes a whole array at once or hands out incremental streams.
 */
package link.roadio.cuetree

interface Xxh3Backend {
    val isAvailable: Boolean get() = true
    fun hash(bytes: ByteArray): Long
    fun stream(): Xxh3Stream
}
