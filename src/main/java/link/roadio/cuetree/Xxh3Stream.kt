/*
 * Incremental hasher: feed byte ranges with update, read the 64-bit digest, then close.
 */
package link.roadio.cuetree

interface Xxh3Stream : AutoCloseable {
    fun update(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)
    fun digest(): Long
}
