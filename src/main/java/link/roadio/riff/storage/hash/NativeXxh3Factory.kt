/*
 * Hands out streams backed by a fresh native hashing handle each time.
 */
package link.roadio.riff.storage.hash

public object NativeXxh3Factory : Xxh3Factory {
    override fun create(): Xxh3Stream = NativeXxh3Stream()
}
