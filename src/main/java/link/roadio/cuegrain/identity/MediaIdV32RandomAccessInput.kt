/*
 * Input of known byte size, read at absolute offsets; by default readFully fills the array from
 * destinationOffset to its end.
 */
package link.roadio.cuegrain.identity

interface MediaIdV32RandomAccessInput : MediaIdV32Input {
    val size: Long
    fun readFully(offset: Long, bytes: ByteArray, destinationOffset: Int = 0, length: Int = bytes.size - destinationOffset)
}
