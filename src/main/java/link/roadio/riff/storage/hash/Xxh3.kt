/*
 * Hashes byte arrays in one native call or ByteBuffers chunk by chunk, and converts digests to and
 * from eight big-endian bytes.
 */
package link.roadio.riff.storage.hash

import java.nio.ByteBuffer

public fun nativeXxh3(bytes: ByteArray): Long = NativeXxh3.nativeHash(bytes)

public fun nativeXxh3(buffer: ByteBuffer): Long {
    // A read-only view has its own position, so draining it leaves the caller's buffer position
    // unchanged.
    val source = buffer.asReadOnlyBuffer()
    // Chunks hold at most 64 KiB; coerceAtLeast(1) keeps an empty buffer from making a zero-size
    // array, and the digest then covers no input.
    val chunk = ByteArray(minOf(64 * 1024, source.remaining().coerceAtLeast(1)))
    return NativeXxh3Factory.create().use { stream ->
        while (source.hasRemaining()) {
            val count = minOf(source.remaining(), chunk.size)
            source.get(chunk, 0, count)
            stream.update(chunk, 0, count)
        }
        stream.digest()
    }
}

/**
 * ByteBuffer's default byte order is big-endian, so the most significant byte comes first.
 */
public fun Long.toXxh3CanonicalBytes(): ByteArray =
    ByteBuffer.allocate(Long.SIZE_BYTES).putLong(this).array()

public fun ByteArray.readXxh3CanonicalLong(): Long {
    require(size == Long.SIZE_BYTES) { "XXH3 sidecar must be exactly eight bytes" }
    return ByteBuffer.wrap(this).long
}
