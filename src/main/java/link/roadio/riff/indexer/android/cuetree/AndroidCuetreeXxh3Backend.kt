/*
 * Supplies cuetree with xxh3 hashing from the native implementation, both one-shot and streaming.
 * It reports itself available only when the VM name property is Dalvik.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.Xxh3Backend
import link.roadio.cuetree.Xxh3Stream
import link.roadio.riff.storage.hash.NativeXxh3Factory
import link.roadio.riff.storage.hash.nativeXxh3

public class AndroidCuetreeXxh3Backend public constructor() : Xxh3Backend {
    override val isAvailable: Boolean
        get() = System.getProperty("java.vm.name") == "Dalvik"

    override fun hash(bytes: ByteArray): Long = nativeXxh3(bytes)

    /**
     * Each call creates its own native hasher, so streams share no state. The caller must close
     * the stream to release that hasher.
     */
    override fun stream(): Xxh3Stream = object : Xxh3Stream {
        private val delegate = NativeXxh3Factory.create()

        override fun update(bytes: ByteArray, offset: Int, length: Int) {
            delegate.update(bytes, offset, length)
        }

        override fun digest(): Long = delegate.digest()

        override fun close() {
            delegate.close()
        }
    }
}
