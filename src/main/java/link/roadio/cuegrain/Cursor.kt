/*
 * Reads numbers and strings from a byte array window [position, limit), big-endian unless
 * littleEndian. Reading past limit throws BufferUnderflowException. view hands out a cursor over
 * the next n bytes of the same array and moves this one past them.
 */
package link.roadio.cuegrain

import java.nio.BufferUnderflowException

internal class Cursor(val data: ByteArray, private val littleEndian: Boolean = false, start: Int = 0, val limit: Int = data.size) {
    var position: Int = start
        private set
    val remaining: Int get() = limit - position

    private fun take(n: Int): Int {
        if (n < 0 || n > remaining) throw BufferUnderflowException()
        return position.also { position += n }
    }

    private fun number(n: Int): Long {
        val at = take(n)
        var value = 0L
        for (i in 0 until n) {
            val byte = data[if (littleEndian) at + n - 1 - i else at + i].toLong() and 0xff
            value = (value shl 8) or byte
        }
        return value
    }

    fun u8(): Int = number(1).toInt()
    fun u16(): Int = number(2).toInt()
    fun u32(): Long = number(4)
    fun i64(): Long = number(8)
    /** Four bytes of seven bits each, as in ID3v2 sizes. */
    fun syncsafe(): Int { val at = take(4); return (0 until 4).fold(0) { acc, i -> (acc shl 7) or (data[at + i].toInt() and 0x7f) } }
    fun skip(n: Int) { take(n) }
    fun bytes(n: Int): ByteArray { val at = take(n); return data.copyOfRange(at, at + n) }
    fun latin(n: Int): String = String(bytes(n), Charsets.ISO_8859_1)
    /** Latin-1 text up to a NUL, which is consumed too. */
    fun zero(): String {
        val end = data.indexOfFrom(0, position).takeIf { it in position until limit } ?: throw IllegalArgumentException("Unterminated string")
        return latin(end - position).also { skip(1) }
    }
    fun view(n: Int): Cursor { val at = take(n); return Cursor(data, littleEndian, at, at + n) }
}
