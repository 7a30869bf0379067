/*
 * Stand-in for the FlatBuffers Kotlin runtime (com.google.flatbuffers.kotlin), which no registry
 * here serves: typed offsets and the Table and Struct bases of the generated accessors, with only
 * the members Riff calls. A table starts with a signed 32-bit distance back to its vtable; the
 * vtable holds its own size, the table's size and one 16-bit field offset per slot (0 = absent).
 * Strings, vectors and child tables are reached through unsigned 32-bit offsets relative to where
 * they are stored; a vector or string starts with its 32-bit length.
 */
package com.google.flatbuffers.kotlin

/** A builder offset: the distance of an object from the end of the builder's buffer. */
@JvmInline
value class Offset<T>(val value: Int)

@JvmInline
value class VectorOffset<T>(val value: Int)

@JvmInline
value class OffsetArray<T>(val value: IntArray) {
    val size: Int get() = value.size
    operator fun get(index: Int): Offset<T> = Offset(value[index])
}

fun <T> Int.toOffset(): Offset<T> = Offset(this)

open class Struct {
    var bb: ReadWriteBuffer = emptyBuffer
    var bufferPos: Int = 0
}

open class Table {
    var bb: ReadWriteBuffer = emptyBuffer
    var bufferPos: Int = 0
    var vtableStart: Int = 0
    var vtableSize: Int = 0

    /** Position of a field relative to the table, or 0 when the vtable has no such slot or it is empty. */
    fun offset(vtableOffset: Int): Int =
        if (vtableOffset < vtableSize) bb.getShort(vtableStart + vtableOffset).toInt() else 0

    fun indirect(offset: Int): Int = offset + bb.getInt(offset)

    /** The string whose offset is stored at the absolute position [offset]. */
    fun string(offset: Int): String {
        val start = offset + bb.getInt(offset)
        return bb.getString(start + Int.SIZE_BYTES, bb.getInt(start))
    }

    /** Element count of the vector whose offset is stored in the field at [offset]. */
    fun vectorLength(offset: Int): Int {
        val position = offset + bufferPos
        return bb.getInt(position + bb.getInt(position))
    }

    /** Absolute position of the first element of the vector whose offset is stored in the field at [offset]. */
    fun vector(offset: Int): Int {
        val position = offset + bufferPos
        return position + bb.getInt(position) + Int.SIZE_BYTES
    }

    fun vectorAsBuffer(buffer: ReadWriteBuffer, vectorOffset: Int, elementSize: Int): ReadBuffer {
        val o = offset(vectorOffset)
        if (o == 0) return emptyBuffer
        return buffer.slice(vector(o), vectorLength(o) * elementSize)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> reset(i: Int, buffer: ReadWriteBuffer): T {
        bb = buffer
        if (bb != emptyBuffer) {
            bufferPos = i
            vtableStart = bufferPos - bb.getInt(bufferPos)
            vtableSize = bb.getShort(vtableStart).toInt()
        } else {
            bufferPos = 0
            vtableStart = 0
            vtableSize = 0
        }
        return this as T
    }

    /** Orders two tables of a sorted vector by their key; tables with a key override it. */
    open fun keysCompare(o1: Offset<*>, o2: Offset<*>, buffer: ReadWriteBuffer): Int = 0

    companion object {
        /** Absolute position of a field of the table at builder offset [offset] (capacity - position). */
        fun offset(vtableOffset: Int, offset: Offset<*>, bb: ReadWriteBuffer): Int {
            val table = bb.capacity - offset.value
            return bb.getShort(table + vtableOffset - bb.getInt(table)) + table
        }

        fun indirect(offset: Int, bb: ReadWriteBuffer): Int = offset + bb.getInt(offset)

        /** True when the 4 bytes after the root offset are [ident]. */
        fun hasIdentifier(bb: ReadWriteBuffer, ident: String): Boolean {
            require(ident.length == 4) { "FlatBuffers file identifiers have 4 characters" }
            return ident.indices.all { ident[it].code.toByte() == bb[bb.limit + Int.SIZE_BYTES + it] }
        }
    }
}
