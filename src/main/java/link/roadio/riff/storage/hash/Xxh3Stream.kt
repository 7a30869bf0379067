/*
 * Hashes data fed across several update calls; closing frees its resources.
 */
package link.roadio.riff.storage.hash

/** Incremental XXH3-64 accumulator. */
public interface Xxh3Stream : AutoCloseable {
    public fun update(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)
    public fun digest(): Long
}
