/*
 * Owns one native hashing handle from construction until close; zero marks it closed.
 */
package link.roadio.riff.storage.hash

internal class NativeXxh3Stream : Xxh3Stream {
    private var handle: Long = NativeXxh3.nativeCreate()

    override fun update(bytes: ByteArray, offset: Int, length: Int) {
        check(handle != 0L) { "XXH3 stream is closed" }
        // Written as offset <= size - length so that a large offset + length cannot overflow and
        // slip past the check.
        require(offset >= 0 && length >= 0 && offset <= bytes.size - length) {
            "Invalid byte range: offset=$offset, length=$length, size=${bytes.size}"
        }
        NativeXxh3.nativeUpdate(handle, bytes, offset, length)
    }

    override fun digest(): Long {
        check(handle != 0L) { "XXH3 stream is closed" }
        return NativeXxh3.nativeDigest(handle)
    }

    override fun close() {
        val current = handle
        if (current != 0L) {
            // Cleared before destroying, so a second close does nothing and later update or digest
            // calls fail the check.
            handle = 0L
            NativeXxh3.nativeDestroy(current)
        }
    }
}
