/*
 * Hashes bytes to the 64-bit id stored in NormalizedTagValue.
 */
package link.roadio.riff.indexer.core.tags.normalization

fun interface TagXxh3 {
    fun hash(bytes: ByteArray): Long
}
