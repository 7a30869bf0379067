/*
 * Reads and writes the Checkpoint table in FlatBuffers binary form. An accessor wraps a buffer
 * after init or asRoot, and each getter finds its field through the table's vtable. Absent
 * optional ids read as null, and absent scalars and vectors read as false, 0 or a zero length. The
 * companion builds a table: vectors are created first, then fields are added between startTable
 * and endCheckpoint, which requires shuffle_order. Field slot n sits at vtable offset 4 + 2n, so
 * slot 0 (revisionId) uses offset 4 and slot 11 (shuffleLookup) uses offset 26.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
public class Checkpoint : Table() {

    /**
     * Positions the accessor on the table at byte i. The int stored there is the signed distance
     * back to the vtable, and the vtable's first short is its size. With the empty buffer, all
     * three are reset to zero, so every field reads as absent.
     */
    public fun init(
        i: Int,
        buffer: ReadWriteBuffer,
    ): Checkpoint {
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
        return this
    }

    /**
     * Optional ids are written with a null default, so any supplied value, including zero, is
     * stored. Null here means only that the field was never added.
     */
    public val revisionId: ULong?
        get() {
            val o = offset(4)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val occurrenceId: ULong?
        get() {
            val o = offset(6)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val positionUs: Long
        get() {
            val o = offset(8)
            return if (o != 0) {
                bb.getLong(o + bufferPos)
            } else {
                0L
            }
        }

    /**
     * Any nonzero byte reads as true. An absent field reads as false, which is also what adding
     * false leaves, since false equals the default and is not written.
     */
    public val playRequested: Boolean
        get() {
            val o = offset(10)
            return if (o != 0) {
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }

    public val repeatEnabled: Boolean
        get() {
            val o = offset(12)
            return if (o != 0) {
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }

    public val shuffleEnabled: Boolean
        get() {
            val o = offset(14)
            return if (o != 0) {
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }

    /**
     * Element j sits j * 8 bytes past the vector's first element, so j = 3 reads 24 bytes in. j is
     * not checked here, so it must stay below shuffleOrderLength.
     */
    public fun shuffleOrder(j: Int): ULong {
        val o = offset(16)
        return if (o != 0) {
            bb.getULong(vector(o) + j * 8)
        } else {
            0u
        }
    }

    public val shuffleOrderLength: Int
        get() {
            val o = offset(16)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    /**
     * Returns the shuffle order vector, found through vtable offset 16, as a ReadBuffer of 8-byte
     * elements.
     */
    public fun shuffleOrderAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 16, 8)

    public val preferredBindingKey: ULong?
        get() {
            val o = offset(18)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val completed: Boolean
        get() {
            val o = offset(20)
            return if (o != 0) {
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }

    public val attemptId: ULong?
        get() {
            val o = offset(22)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val historyRecorded: Boolean
        get() {
            val o = offset(24)
            return if (o != 0) {
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }

    /**
     * Uses the same layout as shuffleOrder but with 4-byte entries, so element j is j * 4 bytes
     * in.
     */
    public fun shuffleLookup(j: Int): UInt {
        val o = offset(26)
        return if (o != 0) {
            bb.getUInt(vector(o) + j * 4)
        } else {
            0u
        }
    }

    public val shuffleLookupLength: Int
        get() {
            val o = offset(26)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    public fun shuffleLookupAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 26, 4)

    public companion object {
        public fun validateVersion(): Int = 1

        public fun asRoot(buffer: ReadWriteBuffer): Checkpoint = asRoot(buffer, Checkpoint())

        public fun asRoot(
            buffer: ReadWriteBuffer,
            obj: Checkpoint,
        ): Checkpoint {
            // Finds the root by reading the int at buffer.limit and adding it to that position,
            // which gives the table start passed to init.
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        // Builds a complete Checkpoint in one call. Both vector offsets must already exist,
        // because a vector cannot be built while a table is open.
        public fun createCheckpoint(
            builder: FlatBufferBuilder,
            revisionId: ULong?,
            occurrenceId: ULong?,
            positionUs: Long,
            playRequested: Boolean,
            repeatEnabled: Boolean,
            shuffleEnabled: Boolean,
            shuffleOrderOffset: VectorOffset<ULong>,
            preferredBindingKey: ULong?,
            completed: Boolean,
            attemptId: ULong?,
            historyRecorded: Boolean,
            shuffleLookupOffset: VectorOffset<UInt>,
        ): Offset<Checkpoint> {
            builder.startTable(12)
            // Fields are added by size: 8-byte scalars, then 4-byte vector offsets, then 1-byte
            // booleans, which keeps alignment padding small. Null optional ids are skipped, so
            // readers get null back.
            attemptId?.let { addAttemptId(builder, it) }
            preferredBindingKey?.let { addPreferredBindingKey(builder, it) }
            addPositionUs(builder, positionUs)
            occurrenceId?.let { addOccurrenceId(builder, it) }
            revisionId?.let { addRevisionId(builder, it) }
            addShuffleLookup(builder, shuffleLookupOffset)
            addShuffleOrder(builder, shuffleOrderOffset)
            addHistoryRecorded(builder, historyRecorded)
            addCompleted(builder, completed)
            addShuffleEnabled(builder, shuffleEnabled)
            addRepeatEnabled(builder, repeatEnabled)
            addPlayRequested(builder, playRequested)
            return endCheckpoint(builder)
        }

        // The 12 is the table's field count, matching the slots 0 to 11 used by the add helpers.
        public fun startCheckpoint(builder: FlatBufferBuilder) = builder.startTable(12)

        public fun addRevisionId(
            builder: FlatBufferBuilder,
            revisionId: ULong,
        ) = builder.add(0, revisionId, null)

        public fun addOccurrenceId(
            builder: FlatBufferBuilder,
            occurrenceId: ULong,
        ) = builder.add(1, occurrenceId, null)

        public fun addPositionUs(
            builder: FlatBufferBuilder,
            positionUs: Long,
        ) = builder.add(2, positionUs, 0L)

        public fun addPlayRequested(
            builder: FlatBufferBuilder,
            playRequested: Boolean,
        ) = builder.add(3, playRequested, false)

        public fun addRepeatEnabled(
            builder: FlatBufferBuilder,
            repeatEnabled: Boolean,
        ) = builder.add(4, repeatEnabled, false)

        public fun addShuffleEnabled(
            builder: FlatBufferBuilder,
            shuffleEnabled: Boolean,
        ) = builder.add(5, shuffleEnabled, false)

        // A zero offset equals the default and is not written, and endCheckpoint then rejects the
        // table as missing shuffle_order.
        public fun addShuffleOrder(
            builder: FlatBufferBuilder,
            shuffleOrder: VectorOffset<ULong>,
        ) = builder.add(6, shuffleOrder, 0)

        public fun createShuffleOrderVector(
            builder: FlatBufferBuilder,
            vector: ULongArray,
        ): VectorOffset<ULong> {
            // The builder fills memory from the end, so elements are added last to first: for [5,
            // 6, 7] it adds 7, 6, 5, and shuffleOrder(0) reads back 5. The arguments are element
            // size 8, the count and alignment 8.
            builder.startVector(8, vector.size, 8)
            for (i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        // To build the vector by hand, call this, add the elements in reverse order as
        // createShuffleOrderVector does, and finish with endVector.
        public fun startShuffleOrderVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(8, numElems, 8)

        public fun addPreferredBindingKey(
            builder: FlatBufferBuilder,
            preferredBindingKey: ULong,
        ) = builder.add(7, preferredBindingKey, null)

        public fun addCompleted(
            builder: FlatBufferBuilder,
            completed: Boolean,
        ) = builder.add(8, completed, false)

        public fun addAttemptId(
            builder: FlatBufferBuilder,
            attemptId: ULong,
        ) = builder.add(9, attemptId, null)

        public fun addHistoryRecorded(
            builder: FlatBufferBuilder,
            historyRecorded: Boolean,
        ) = builder.add(10, historyRecorded, false)

        public fun addShuffleLookup(
            builder: FlatBufferBuilder,
            shuffleLookup: VectorOffset<UInt>,
        ) = builder.add(11, shuffleLookup, 0)

        public fun createShuffleLookupVector(
            builder: FlatBufferBuilder,
            vector: UIntArray,
        ): VectorOffset<UInt> {
            // Uses the same reverse fill as the shuffle order vector, with 4-byte elements and
            // 4-byte alignment.
            builder.startVector(4, vector.size, 4)
            for (i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        public fun startShuffleLookupVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(4, numElems, 4)

        // Closes the table opened by startTable(12) and fails if vtable offset 16, the
        // shuffle_order slot, was not written. Other fields may be missing and read back as their
        // defaults.
        public fun endCheckpoint(builder: FlatBufferBuilder): Offset<Checkpoint> {
            val o: Offset<Checkpoint> = builder.endTable()
            builder.required(o, 16, "shuffle_order")
            return o
        }
    }
}
