/*
 * Computes repeatable 64-bit identities by streaming an input through seeded xxHash3 in fixed-size
 * chunks. high and low hash the same bytes under different fixed seeds, and a non-null fragment
 * first adds a tagged header with the length and span, so a fragment's ids differ from the whole
 * file's ids.
 */
package link.roadio.cuetree

import com.dynatrace.hash4j.hashing.Hashing
import kotlin.text.Charsets
import link.roadio.cuegrain.MediaInput

/**
 * Mock identity implementation for byte-known fixtures.
 *
 * xxHash3 here is a deterministic non-cryptographic hash.
 */
public class MockMediaID(
    private val chunkBytes: Int = 64 * 1024,
) : MediaIdGenerator {
    init {
        // Chunk size must be between 1 byte and 16 MiB; the default is 64 KiB.
        require(chunkBytes in 1..(16 * 1024 * 1024))
    }

    override val scheme: String = "cuetree.mock.xxh3-file.v1"

    override fun high(input: MediaInput, fragment: Span?, cancellation: Cancellation): Long =
        hash(input, fragment, seed = 0L, cancellation)

    override fun low(input: MediaInput, fragment: Span?, cancellation: Cancellation): Long =
        hash(input, fragment, seed = 18952579695396165L, cancellation)

    private fun hash(input: MediaInput, fragment: Span?, seed: Long, cancellation: Cancellation): Long {
        require(input.length >= 0)
        val stream = Hashing.xxh3_64(seed).hashStream()
        // The header records whether endUs is present, so a null end and an explicit zero end hash
        // differently.
        if (fragment != null) {
            stream.putBytes("CUETREE-MOCK-FRAGMENT-V1".toByteArray(Charsets.US_ASCII))
                .putLong(input.length)
                .putLong(fragment.beginUs ?: 0L)
                .putBoolean(fragment.endUs != null)
                .putLong(fragment.endUs ?: 0L)
        }
        var offset = 0L
        while (offset < input.length) {
            cancellation.check()
            // For example, a 100000-byte input with 65536-byte chunks reads 65536 bytes and then
            // 34464 bytes.
            val request = minOf(chunkBytes.toLong(), input.length - offset).toInt()
            val bytes = input.read(offset, request)
            check(bytes.size == request) { "Input returned a short read" }
            stream.putBytes(bytes)
            offset += request
        }
        cancellation.check()
        return stream.asLong
    }
}
