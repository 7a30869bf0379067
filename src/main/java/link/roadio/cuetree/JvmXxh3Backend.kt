/*
 * XXH3-64 (seed 0) on the JVM through hash4j; it gives the same values as the native XXH3_64bits.
 */
package link.roadio.cuetree

import com.dynatrace.hash4j.hashing.Hashing

class JvmXxh3Backend : Xxh3Backend {
    override fun hash(bytes: ByteArray): Long = Hashing.xxh3_64().hashBytesToLong(bytes)

    override fun stream(): Xxh3Stream = object : Xxh3Stream {
        private val delegate = Hashing.xxh3_64().hashStream()

        override fun update(bytes: ByteArray, offset: Int, length: Int) {
            delegate.putBytes(bytes, offset, length)
        }

        override fun digest(): Long = delegate.asLong

        override fun close() = Unit
    }
}
