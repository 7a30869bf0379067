/*
 * Serves reads from an in-memory byte array as a MediaInput.
 */
package link.roadio.cuegrain

public class ByteArrayInput(
    private val data: ByteArray,
    override val id: String = "memory"
) : MediaInput {
    override val length: Long get() = data.size.toLong()

    override fun read(offset: Long, count: Int): ByteArray {
        // Bounds are checked against length before the offset is narrowed to Int.
        checkRange(offset, count, length)
        val start = offset.toInt()
        // copyOfRange returns a new array, so callers never share the backing data.
        return data.copyOfRange(start, start + count)
    }
}
