/*
 * Binds to the riff_xxh3 native library, which is loaded on first use of this object, and exposes
 * handle-based streaming calls plus a one-shot hash.
 */
package link.roadio.riff.storage.hash

internal object NativeXxh3 {
    init {
        System.loadLibrary("riff_xxh3")
    }

    external fun nativeCreate(): Long
    external fun nativeUpdate(handle: Long, bytes: ByteArray, offset: Int, length: Int)
    external fun nativeDigest(handle: Long): Long
    external fun nativeDestroy(handle: Long)
    external fun nativeHash(bytes: ByteArray): Long
}
