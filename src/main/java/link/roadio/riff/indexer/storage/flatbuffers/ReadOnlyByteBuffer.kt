/*
 * Exposes an existing ByteBuffer to the FlatBuffers Kotlin reader as a read-only, little-endian
 * ReadWriteBuffer, reading values straight from it instead of copying into a heap array. Scalar
 * getters read at absolute indices from one private view, while range reads and slices work on
 * duplicates, so the view's position never moves. Every write, growth or clear call throws
 * ReadOnlyBufferException, and data() refuses to return a backing array, so readers must use the
 * index getters or slice().
 */
package link.roadio.riff.indexer.storage.flatbuffers

import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ReadOnlyBufferException

/**
 * Adapts a mapped buffer to the FlatBuffers accessor surface without
 * materializing the whole artifact into a Kotlin byte array.
 */
internal class ReadOnlyByteBuffer(
    source: ByteBuffer,
) : ReadWriteBuffer {
    /**
     * The view shares the source's bytes but has its own position, limit and byte order, so the
     * source's order does not matter here; FlatBuffers data is little-endian while a ByteBuffer
     * starts big-endian.
     */
    private val buffer = source.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Valid indices run from 0 up to the view's limit, which never changes after construction.
     */
    override val capacity: Int get() = buffer.limit()
    /**
     * Always reports 0, and any assignment throws.
     */
    override var writePosition: Int
        get() = 0
        set(_) = throw ReadOnlyBufferException()
    override val limit: Int = 0
    override val writeLimit: Int = 0

    override fun clear() = throw ReadOnlyBufferException()
    override fun requestCapacity(capacity: Int, copyAtEnd: Boolean): Int =
        throw ReadOnlyBufferException()

    /**
     * Any nonzero byte reads as true.
     */
    override fun getBoolean(index: Int): Boolean = get(index).toInt() != 0
    override fun get(index: Int): Byte = buffer.get(index)
    /**
     * Unsigned getters reinterpret the same bits, so byte -1 reads as 255u.
     */
    override fun getUByte(index: Int): UByte = get(index).toUByte()
    override fun getShort(index: Int): Short = buffer.getShort(index)
    override fun getUShort(index: Int): UShort = getShort(index).toUShort()
    override fun getInt(index: Int): Int = buffer.getInt(index)
    override fun getUInt(index: Int): UInt = getInt(index).toUInt()
    override fun getLong(index: Int): Long = buffer.getLong(index)
    override fun getULong(index: Int): ULong = getLong(index).toULong()
    override fun getFloat(index: Int): Float = buffer.getFloat(index)
    override fun getDouble(index: Int): Double = buffer.getDouble(index)
    /**
     * Copies size bytes and decodes them as UTF-8; the range is checked in getBytes.
     */
    override fun getString(start: Int, size: Int): String {
        val bytes = ByteArray(size)
        getBytes(bytes, start, size)
        return bytes.decodeToString()
    }

    override fun getBytes(array: ByteArray, start: Int, length: Int) {
        require(length <= array.size) { "Destination is smaller than requested byte range" }
        requireRange(start, length)
        // The relative bulk get moves a position, so it runs on a throwaway duplicate and
        // concurrent reads cannot disturb each other.
        val duplicate = buffer.duplicate()
        duplicate.position(start)
        duplicate.get(array, 0, length)
    }

    override fun data(): ByteArray = throw UnsupportedOperationException(
        "Mapped FlatBuffers data cannot be materialized as one heap array",
    )

    override fun slice(start: Int, size: Int): ReadBuffer = sliceBuffer(start, size)

    override fun writeSlice(offset: Int, size: Int): ReadWriteBuffer = sliceBuffer(offset, size)

    /**
     * The slice is indexed from zero, so slice byte 0 is this buffer's byte start.
     */
    private fun sliceBuffer(start: Int, size: Int): ReadOnlyByteBuffer {
        requireRange(start, size)
        val duplicate = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        duplicate.position(start)
        duplicate.limit(start + size)
        // slice() resets the byte order to big-endian, so little-endian is set again.
        return ReadOnlyByteBuffer(duplicate.slice().order(ByteOrder.LITTLE_ENDIAN))
    }

    /**
     * Out-of-range bounds are clamped rather than rejected: with capacity 100, start -5 and end
     * 500 scan indices 0..99; returns -1 when the byte is absent.
     */
    override fun findFirst(value: Byte, start: Int, end: Int): Int {
        val safeStart = start.coerceAtLeast(0)
        val safeEnd = end.coerceIn(safeStart, capacity)
        for (index in safeStart until safeEnd) {
            if (buffer.get(index) == value) return index
        }
        return -1
    }

    override fun moveWrittenDataToEnd(capacity: Int): Int = throw ReadOnlyBufferException()
    override fun set(index: Int, value: Boolean) = readOnly()
    override fun set(dstIndex: Int, src: ByteArray, srcStart: Int, srcLength: Int) = readOnly()
    override fun set(dstIndex: Int, src: ReadBuffer, srcStart: Int, srcLength: Int) = readOnly()
    override fun set(index: Int, value: Byte) = readOnly()
    override fun set(index: Int, value: UByte) = readOnly()
    override fun set(index: Int, value: Short) = readOnly()
    override fun set(index: Int, value: UShort) = readOnly()
    override fun set(index: Int, value: Int) = readOnly()
    override fun set(index: Int, value: UInt) = readOnly()
    override fun set(index: Int, value: Long) = readOnly()
    override fun set(index: Int, value: ULong) = readOnly()
    override fun set(index: Int, value: Float) = readOnly()
    override fun set(index: Int, value: Double) = readOnly()
    override fun put(value: Boolean) = readOnly()
    override fun put(value: ByteArray, start: Int, length: Int) = readOnly()
    override fun put(value: ReadBuffer, start: Int, length: Int) = readOnly()
    override fun put(value: Byte) = readOnly()
    override fun put(value: UByte) = readOnly()
    override fun put(value: Short) = readOnly()
    override fun put(value: UShort) = readOnly()
    override fun put(value: Int) = readOnly()
    override fun put(value: UInt) = readOnly()
    override fun put(value: Long) = readOnly()
    override fun put(value: ULong) = readOnly()
    override fun put(value: Float) = readOnly()
    override fun put(value: Double) = readOnly()
    override fun put(value: CharSequence, encodedLength: Int): Int = readOnly()
    override fun fill(value: Byte, start: Int, end: Int) = readOnly()

    /**
     * The check is written as offset <= capacity - size so it cannot overflow: with capacity 100,
     * offset 90 and size 20 gives 90 <= 80, which is rejected.
     */
    private fun requireRange(offset: Int, size: Int) {
        require(offset >= 0 && size >= 0 && offset <= capacity - size) {
            "Byte range is outside mapped FlatBuffers data"
        }
    }

    private fun readOnly(): Nothing = throw ReadOnlyBufferException()
}
