/*
 * Closeable streaming XXH3 session: update feeds byte ranges, by default from the offset to the
 * end of the array, digest returns the result, and hash takes a whole array at once.
 */
package link.roadio.cuegrain.identity

interface MediaIdXxh3Session : AutoCloseable {
    fun update(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)
    fun digest(): Long
    fun hash(bytes: ByteArray): Long
}
