/*
 * Exposes nativeXxh3 as a plain (ByteArray) -> Long function value.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.storage.hash.nativeXxh3

internal object RevisionHashFunction : (ByteArray) -> Long {
    override fun invoke(bytes: ByteArray): Long = nativeXxh3(bytes)
}
