/*
 * Closeable cursor that steps through encoded access units with advance, exposing their bytes,
 * size and time.
 */
package link.roadio.cuegrain.identity

interface MediaIdV32AccessUnitCursor : AutoCloseable {
    fun advance(): Boolean
    fun readEncodedBytes(): ByteArray
    val encodedSize: Int
    val presentationTimeUs: Long?
}
