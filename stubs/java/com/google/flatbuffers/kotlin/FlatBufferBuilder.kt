/*
 * Stand-in for the FlatBuffers Kotlin runtime (com.google.flatbuffers.kotlin), which no registry
 * here serves: the builder, with only the members Riff calls. It writes the FlatBuffers binary
 * format back to front into a growing little-endian buffer, as the reference builders do: every
 * scalar aligned to its size, vtables deduplicated, optional 4-byte file identifier and 32-bit
 * size prefix at the front. An Offset is the distance from the end of the buffer.
 */
package com.google.flatbuffers.kotlin

class FlatBufferBuilder(initialSize: Int = 1024) {
    private val bb = ArrayReadWriteBuffer(ByteArray(maxOf(initialSize, 1)))
    /** Index of the first written byte; everything from here to the end is data. */
    private var space = bb.capacity
    private var minAlign = 1
    private var vtable = IntArray(16)
    private var vtableInUse = 0
    private var nested = false
    private var objectStart = 0
    private val vtables = ArrayList<Int>()
    private var vectorNumElems = 0
    private var forceDefaults = false

    fun forceDefaults(forceDefaults: Boolean) { this.forceDefaults = forceDefaults }

    fun offset(): Int = bb.capacity - space

    fun pad(byteSize: Int) {
        repeat(byteSize) { bb[--space] = 0.toByte() }
    }

    /** Aligns so that [size] bytes written after [additionalBytes] more land on a multiple of [size], growing as needed. */
    fun prep(size: Int, additionalBytes: Int) {
        if (size > minAlign) minAlign = size
        val alignSize = (-(bb.capacity - space + additionalBytes)) and (size - 1)
        while (space < alignSize + size + additionalBytes) {
            val old = bb.capacity
            bb.requestCapacity(old * 2, true)
            space += bb.capacity - old
        }
        pad(alignSize)
    }

    fun put(x: Boolean) { bb[--space] = x }
    fun put(x: Byte) { bb[--space] = x }
    fun put(x: UByte) { bb[--space] = x }
    fun put(x: Short) { space -= 2; bb[space] = x }
    fun put(x: Int) { space -= 4; bb[space] = x }
    fun put(x: UInt) { space -= 4; bb[space] = x }
    fun put(x: Long) { space -= 8; bb[space] = x }
    fun put(x: ULong) { space -= 8; bb[space] = x }
    fun put(x: Float) { space -= 4; bb[space] = x }
    fun put(x: Double) { space -= 8; bb[space] = x }

    fun add(x: Boolean) { prep(1, 0); put(x) }
    fun add(x: Byte) { prep(1, 0); put(x) }
    fun add(x: UByte) { prep(1, 0); put(x) }
    fun add(x: Short) { prep(2, 0); put(x) }
    fun add(x: Int) { prep(4, 0); put(x) }
    fun add(x: UInt) { prep(4, 0); put(x) }
    fun add(x: Long) { prep(8, 0); put(x) }
    fun add(x: ULong) { prep(8, 0); put(x) }
    fun add(x: Float) { prep(4, 0); put(x) }
    fun add(x: Double) { prep(8, 0); put(x) }

    /** Adds an offset to an object already written, stored relative to its own position. */
    fun <T> add(offset: Offset<T>) {
        prep(Int.SIZE_BYTES, 0)
        check(offset.value <= offset()) { "FlatBuffers offset points forward" }
        put(offset() - offset.value + Int.SIZE_BYTES)
    }

    fun createString(value: CharSequence): Offset<String> {
        val utf8 = value.toString().encodeToByteArray()
        add(0.toByte())
        startVector(1, utf8.size, 1)
        space -= utf8.size
        bb.set(space, utf8, 0, utf8.size)
        return Offset(endVector<String>().value)
    }

    fun startVector(elemSize: Int, numElems: Int, alignment: Int) {
        notNested()
        vectorNumElems = numElems
        prep(Int.SIZE_BYTES, elemSize * numElems)
        prep(alignment, elemSize * numElems)
        nested = true
    }

    fun <T> endVector(): VectorOffset<T> {
        check(nested) { "FlatBuffers endVector called without startVector" }
        nested = false
        add(vectorNumElems)
        return VectorOffset(offset())
    }

    fun <T> createVectorOfTables(offsets: Array<Offset<T>>): VectorOffset<Offset<T>> {
        startVector(Int.SIZE_BYTES, offsets.size, Int.SIZE_BYTES)
        for (i in offsets.indices.reversed()) add(offsets[i])
        return endVector()
    }

    fun startTable(numFields: Int) {
        notNested()
        if (vtable.size < numFields) vtable = IntArray(numFields)
        vtableInUse = numFields
        vtable.fill(0, 0, numFields)
        nested = true
        objectStart = offset()
    }

    /** Records that the field in vtable slot [slot] was just written. */
    fun slot(slot: Int) { vtable[slot] = offset() }

    fun add(o: Int, x: Boolean, d: Boolean?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: Short, d: Short?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: Int, d: Int?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: Long, d: Long?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: Float, d: Float?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: Double, d: Double?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: UByte, d: UByte?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: UInt, d: UInt?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun add(o: Int, x: ULong, d: ULong?) { if (forceDefaults || x != d) { add(x); slot(o) } }
    fun <T> add(o: Int, x: Offset<T>, d: Int) { if (forceDefaults || x.value != d) { add(x); slot(o) } }
    fun <T> add(o: Int, x: VectorOffset<T>, d: Int) { if (forceDefaults || x.value != d) { add(Offset<T>(x.value)); slot(o) } }

    /** A struct is written inline, right where the table stands; [x] must be the current offset. */
    fun addStruct(vtableOffset: Int, x: Int, d: Int) {
        if (x != d) {
            check(x == offset()) { "FlatBuffers struct must be serialized inline" }
            slot(vtableOffset)
        }
    }

    fun <T> addStruct(vtableOffset: Int, x: Offset<T>, d: Int) = addStruct(vtableOffset, x.value, d)

    fun <T> endTable(): Offset<T> {
        check(nested) { "FlatBuffers endTable called without startTable" }
        add(0)
        val vtableLoc = offset()
        var i = vtableInUse - 1
        while (i >= 0 && vtable[i] == 0) i--
        val trimmedSize = i + 1
        while (i >= 0) {
            add((if (vtable[i] != 0) vtableLoc - vtable[i] else 0).toShort())
            i--
        }
        add((vtableLoc - objectStart).toShort())
        add(((trimmedSize + 2) * Short.SIZE_BYTES).toShort())
        // Reuses an identical vtable written before, dropping the one just written.
        val length = bb.getShort(space).toInt()
        val existing = vtables.firstOrNull { old ->
            val start = bb.capacity - old
            bb.getShort(start).toInt() == length &&
                (2 until length step 2).all { bb.getShort(start + it) == bb.getShort(space + it) }
        }
        if (existing != null) {
            space = bb.capacity - vtableLoc
            bb[space] = existing - vtableLoc
        } else {
            vtables += offset()
            bb[bb.capacity - vtableLoc] = offset() - vtableLoc
        }
        nested = false
        return Offset(vtableLoc)
    }

    /** Fails unless the table at [table] holds the field in vtable position [field]. */
    fun required(table: Offset<*>, field: Int, fileName: String?) {
        val tableStart = bb.capacity - table.value
        val vtableStart = tableStart - bb.getInt(tableStart)
        val ok = field < bb.getShort(vtableStart) && bb.getShort(vtableStart + field).toInt() != 0
        if (!ok) throw AssertionError("FlatBuffers: field $fileName must be set")
    }

    fun <T> finish(rootTable: Offset<T>, fileIdentifier: String? = null) = finish(rootTable, fileIdentifier, false)

    fun <T> finishSizePrefixed(rootTable: Offset<T>, fileIdentifier: String? = null) = finish(rootTable, fileIdentifier, true)

    private fun <T> finish(rootTable: Offset<T>, fileIdentifier: String?, sizePrefix: Boolean) {
        val identifier = fileIdentifier?.encodeToByteArray()
        require(identifier == null || identifier.size == 4) { "FlatBuffers file identifiers have 4 characters" }
        prep(minAlign, Int.SIZE_BYTES + (identifier?.size ?: 0) + if (sizePrefix) Int.SIZE_BYTES else 0)
        if (identifier != null) for (i in 3 downTo 0) put(identifier[i])
        add(rootTable)
        if (sizePrefix) add(bb.capacity - space)
    }

    /** The finished bytes, from the first written byte to the end. */
    fun sizedByteArray(): ByteArray = bb.data().copyOfRange(space, bb.capacity)

    private fun notNested() = check(!nested) { "FlatBuffers objects may not be nested" }
}
