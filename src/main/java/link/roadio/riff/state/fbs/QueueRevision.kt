/*
 * Reads and writes a FlatBuffers table with three fields: an optional 64-bit id, a required vector
 * of QueueItem tables and a vector of unsigned 32-bit integers. Readers point the table at a
 * buffer through asRoot or init, and each accessor then finds its field through the vtable, giving
 * null, zero or a length of zero when the field was never written. Writers build both vectors
 * first, then call either createQueueRevision or startQueueRevision, the add methods and
 * endQueueRevision, which rejects a table without items.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

class QueueRevision : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): QueueRevision {
        bb = buffer
        // An empty buffer leaves the table without a vtable
        if (bb != emptyBuffer) {
            bufferPos = i
            // The table's first int is a signed distance back to its vtable, and the vtable's
            // first short gives its size, which bounds the slots that offset can find.
            vtableStart = bufferPos - bb.getInt(bufferPos)
            vtableSize = bb.getShort(vtableStart).toInt()
        } else {
            bufferPos = 0
            vtableStart = 0
            vtableSize = 0
        }
        return this
    }

    val id: ULong?
        get() {
            // Vtable entry 4 is slot 0, and a zero offset means the id was never written, which is
            // distinct from a stored id of zero.
            val o = offset(4)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    fun items(j: Int): QueueItem? {
        return items(QueueItem(), j)
    }

    fun items(obj: QueueItem, j: Int): QueueItem? {
        val o = offset(6)
        return if (o != 0) {
            // Each element is a 4-byte relative offset that indirect follows to a QueueItem table,
            // and j is not range-checked, so callers keep it below itemsLength. Passing obj lets
            // one instance be reused across calls.
            obj.init(indirect(vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    val itemsLength: Int
        get() {
            val o = offset(6)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    fun occurrenceLookup(j: Int): UInt {
        val o = offset(8)
        return if (o != 0) {
            bb.getUInt(vector(o) + j * 4)
        } else {
            0u
        }
    }

    val occurrenceLookupLength: Int
        get() {
            val o = offset(8)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    fun occurrenceLookupAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 8, 4)

    companion object {
        fun validateVersion(): Int = 1

        fun asRoot(buffer: ReadWriteBuffer): QueueRevision = asRoot(buffer, QueueRevision())

        fun asRoot(buffer: ReadWriteBuffer, obj: QueueRevision): QueueRevision {
            // Reads a 32-bit offset stored at buffer.limit and adds limit to it to get the root
            // table's position.
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        fun createQueueRevision(
            builder: FlatBufferBuilder,
            id: ULong?,
            itemsOffset: VectorOffset<Offset<QueueItem>>,
            occurrenceLookupOffset: VectorOffset<UInt>,
        ): Offset<QueueRevision> {
            builder.startTable(3)
            if (id != null) addId(builder, id)
            addOccurrenceLookup(builder, occurrenceLookupOffset)
            addItems(builder, itemsOffset)
            return endQueueRevision(builder)
        }

        fun startQueueRevision(builder: FlatBufferBuilder) = builder.startTable(3)
        fun addId(builder: FlatBufferBuilder, id: ULong) = builder.add(0, id, null)
        fun addItems(builder: FlatBufferBuilder, items: VectorOffset<Offset<QueueItem>>) = builder.add(1, items, 0)

        fun createItemsVector(builder: FlatBufferBuilder, vector: IntArray): VectorOffset<Offset<QueueItem>> {
            builder.startVector(4, vector.size, 4)
            // The builder writes back to front, so adding elements in reverse leaves the vector in
            // array order.
            for (i in vector.indices.reversed()) builder.add(Offset<QueueItem>(vector[i]))
            return builder.endVector()
        }

        fun startItemsVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
        fun addOccurrenceLookup(builder: FlatBufferBuilder, occurrenceLookup: VectorOffset<UInt>) = builder.add(2, occurrenceLookup, 0)

        fun createOccurrenceLookupVector(builder: FlatBufferBuilder, vector: UIntArray): VectorOffset<UInt> {
            builder.startVector(4, vector.size, 4)
            for (i in vector.indices.reversed()) builder.add(vector[i])
            return builder.endVector()
        }

        fun startOccurrenceLookupVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)

        fun endQueueRevision(builder: FlatBufferBuilder): Offset<QueueRevision> {
            val o = builder.endTable<QueueRevision>()
            // Offset 6 is the items slot, and the builder rejects the finished table if that slot
            // was not written.
            builder.required(o, 6, "items")
            return o
        }
    }
}
