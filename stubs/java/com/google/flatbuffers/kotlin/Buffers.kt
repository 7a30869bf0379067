/*
 * Stand-in for the FlatBuffers Kotlin runtime (com.google.flatbuffers.kotlin), which no registry
 * here serves: the buffer types, with only the members Riff calls or overrides. Values are stored
 * little-endian, as the FlatBuffers binary format defines. Offsets, tables and the builder are in
 * Table.kt and FlatBufferBuilder.kt beside this file.
 */
package com.google.flatbuffers.kotlin

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Random-access reads at absolute indices; [limit] is where a finished buffer's root offset sits. */
interface ReadBuffer {
    val limit: Int
    fun findFirst(value: Byte, start: Int, end: Int): Int
    fun getBoolean(index: Int): Boolean
    operator fun get(index: Int): Byte
    fun getUByte(index: Int): UByte
    fun getShort(index: Int): Short
    fun getUShort(index: Int): UShort
    fun getInt(index: Int): Int
    fun getUInt(index: Int): UInt
    fun getLong(index: Int): Long
    fun getULong(index: Int): ULong
    fun getFloat(index: Int): Float
    fun getDouble(index: Int): Double
    fun getString(start: Int, size: Int): String
    fun getBytes(array: ByteArray, start: Int, length: Int)
    fun data(): ByteArray
    fun slice(start: Int, size: Int): ReadBuffer
}

/** Absolute writes (set) and writes at [writePosition] that advance it (put). */
interface ReadWriteBuffer : ReadBuffer {
    val capacity: Int
    var writePosition: Int
    val writeLimit: Int
    fun clear()
    /** Grows to at least [capacity] bytes; with [copyAtEnd] the old bytes move to the end. Returns the new capacity. */
    fun requestCapacity(capacity: Int, copyAtEnd: Boolean): Int
    fun writeSlice(offset: Int, size: Int): ReadWriteBuffer
    /** Moves the bytes written so far to the end of a buffer of [capacity] bytes; returns where they start. */
    fun moveWrittenDataToEnd(capacity: Int): Int
    operator fun set(index: Int, value: Boolean)
    operator fun set(dstIndex: Int, src: ByteArray, srcStart: Int, srcLength: Int)
    operator fun set(dstIndex: Int, src: ReadBuffer, srcStart: Int, srcLength: Int)
    operator fun set(index: Int, value: Byte)
    operator fun set(index: Int, value: UByte)
    operator fun set(index: Int, value: Short)
    operator fun set(index: Int, value: UShort)
    operator fun set(index: Int, value: Int)
    operator fun set(index: Int, value: UInt)
    operator fun set(index: Int, value: Long)
    operator fun set(index: Int, value: ULong)
    operator fun set(index: Int, value: Float)
    operator fun set(index: Int, value: Double)
    fun put(value: Boolean)
    fun put(value: ByteArray, start: Int, length: Int)
    fun put(value: ReadBuffer, start: Int, length: Int)
    fun put(value: Byte)
    fun put(value: UByte)
    fun put(value: Short)
    fun put(value: UShort)
    fun put(value: Int)
    fun put(value: UInt)
    fun put(value: Long)
    fun put(value: ULong)
    fun put(value: Float)
    fun put(value: Double)
    /** Writes [value] as UTF-8 and returns the number of bytes written. */
    fun put(value: CharSequence, encodedLength: Int): Int
    fun fill(value: Byte, start: Int, end: Int)
}

/**
 * A ReadWriteBuffer over a heap array. Its [limit] is the write position, so a wrapped finished
 * buffer (write position 0) has its root offset at index 0.
 */
class ArrayReadWriteBuffer(buffer: ByteArray, override var writePosition: Int = 0) : ReadWriteBuffer {
    private var array = buffer
    private var view = wrap(buffer)

    override val capacity: Int get() = array.size
    override val limit: Int get() = writePosition
    override val writeLimit: Int get() = array.size

    override fun clear() { writePosition = 0 }

    override fun requestCapacity(capacity: Int, copyAtEnd: Boolean): Int {
        if (capacity <= array.size) return array.size
        val grown = ByteArray(capacity)
        array.copyInto(grown, if (copyAtEnd) capacity - array.size else 0)
        array = grown
        view = wrap(grown)
        return capacity
    }

    override fun writeSlice(offset: Int, size: Int): ReadWriteBuffer =
        ArrayReadWriteBuffer(array.copyOfRange(offset, offset + size))

    override fun moveWrittenDataToEnd(capacity: Int): Int {
        val written = array.copyOfRange(0, writePosition)
        if (capacity > array.size) requestCapacity(capacity, false)
        array.fill(0)
        written.copyInto(array, array.size - written.size)
        return array.size - written.size
    }

    override fun findFirst(value: Byte, start: Int, end: Int): Int {
        for (index in start.coerceAtLeast(0) until end.coerceAtMost(array.size)) if (array[index] == value) return index
        return -1
    }
    override fun getBoolean(index: Int): Boolean = array[index].toInt() != 0
    override fun get(index: Int): Byte = array[index]
    override fun getUByte(index: Int): UByte = array[index].toUByte()
    override fun getShort(index: Int): Short = view.getShort(index)
    override fun getUShort(index: Int): UShort = view.getShort(index).toUShort()
    override fun getInt(index: Int): Int = view.getInt(index)
    override fun getUInt(index: Int): UInt = view.getInt(index).toUInt()
    override fun getLong(index: Int): Long = view.getLong(index)
    override fun getULong(index: Int): ULong = view.getLong(index).toULong()
    override fun getFloat(index: Int): Float = view.getFloat(index)
    override fun getDouble(index: Int): Double = view.getDouble(index)
    override fun getString(start: Int, size: Int): String = array.decodeToString(start, start + size)
    override fun getBytes(array: ByteArray, start: Int, length: Int) { this.array.copyInto(array, 0, start, start + length) }
    override fun data(): ByteArray = array
    override fun slice(start: Int, size: Int): ReadBuffer = ArrayReadWriteBuffer(array.copyOfRange(start, start + size))

    override fun set(index: Int, value: Boolean) { array[index] = if (value) 1 else 0 }
    override fun set(dstIndex: Int, src: ByteArray, srcStart: Int, srcLength: Int) { src.copyInto(array, dstIndex, srcStart, srcStart + srcLength) }
    override fun set(dstIndex: Int, src: ReadBuffer, srcStart: Int, srcLength: Int) {
        val bytes = ByteArray(srcLength)
        src.getBytes(bytes, srcStart, srcLength)
        set(dstIndex, bytes, 0, srcLength)
    }
    override fun set(index: Int, value: Byte) { array[index] = value }
    override fun set(index: Int, value: UByte) { array[index] = value.toByte() }
    override fun set(index: Int, value: Short) { view.putShort(index, value) }
    override fun set(index: Int, value: UShort) { view.putShort(index, value.toShort()) }
    override fun set(index: Int, value: Int) { view.putInt(index, value) }
    override fun set(index: Int, value: UInt) { view.putInt(index, value.toInt()) }
    override fun set(index: Int, value: Long) { view.putLong(index, value) }
    override fun set(index: Int, value: ULong) { view.putLong(index, value.toLong()) }
    override fun set(index: Int, value: Float) { view.putFloat(index, value) }
    override fun set(index: Int, value: Double) { view.putDouble(index, value) }

    override fun put(value: Boolean) { set(writePosition, value); writePosition += 1 }
    override fun put(value: ByteArray, start: Int, length: Int) { set(writePosition, value, start, length); writePosition += length }
    override fun put(value: ReadBuffer, start: Int, length: Int) { set(writePosition, value, start, length); writePosition += length }
    override fun put(value: Byte) { set(writePosition, value); writePosition += 1 }
    override fun put(value: UByte) { set(writePosition, value); writePosition += 1 }
    override fun put(value: Short) { set(writePosition, value); writePosition += 2 }
    override fun put(value: UShort) { set(writePosition, value); writePosition += 2 }
    override fun put(value: Int) { set(writePosition, value); writePosition += 4 }
    override fun put(value: UInt) { set(writePosition, value); writePosition += 4 }
    override fun put(value: Long) { set(writePosition, value); writePosition += 8 }
    override fun put(value: ULong) { set(writePosition, value); writePosition += 8 }
    override fun put(value: Float) { set(writePosition, value); writePosition += 4 }
    override fun put(value: Double) { set(writePosition, value); writePosition += 8 }
    override fun put(value: CharSequence, encodedLength: Int): Int {
        val bytes = value.toString().encodeToByteArray()
        put(bytes, 0, bytes.size)
        return bytes.size
    }
    override fun fill(value: Byte, start: Int, end: Int) { array.fill(value, start, end) }

    private fun wrap(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
}

/** The buffer of a table or struct that points at nothing. */
val emptyBuffer: ReadWriteBuffer = ArrayReadWriteBuffer(ByteArray(1))
