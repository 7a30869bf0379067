/*
 * Reads and builds the FlatBuffers table for a user state command: a protocol version, optional
 * root and writer ids, and a required vector of UserStateWrite tables. A reader calls asRoot on a
 * buffer carrying the UCMD identifier and walks the writes with writes(j) up to writesLength. A
 * writer builds every UserStateWrite and the writes vector first, then the table, then finishes
 * the buffer.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

/**
 * A set of writes against one root pointer.
 */
public class UserStateCommand : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer): UserStateCommand {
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
     * The UCMD schema version the client encoded against.
     */
    public val protocolVersion: UInt
        get() {
            val o = offset(4)
            return if (o != 0) {
                bb.getUInt(o + bufferPos)
            } else {
                // Both the getter and addProtocolVersion use 1u as the default. A client encoding
                // 1 therefore stores nothing and still reads back 1, while 2 is stored explicitly.
                1u
            }
        }

    /**
     * The state root version the set of writes was composed against.
     */
    public val rootId: ULong?
        get() {
            val o = offset(6)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val writerId: ULong?
        get() {
            // A null default means a writer id of 0 is kept and reads back as 0, not as absent.
            val o = offset(8)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public fun writes(j: Int): UserStateWrite? = writes(UserStateWrite(), j)

    public fun writes(obj: UserStateWrite, j: Int): UserStateWrite? {
        val o = offset(10)
        return if (o != 0) {
            // The element at j sits at the vector start plus j * 4, and indirect follows it to the
            // write table. Passing obj reuses it instead of allocating a new one.
            obj.init(indirect(vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    public val writesLength: Int
        get() {
            val o = offset(10)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    public companion object {
        public fun validateVersion(): Int = 1

        public fun asRoot(buffer: ReadWriteBuffer): UserStateCommand =
            asRoot(buffer, UserStateCommand())

        /**
         * Reads the Int at buffer.limit as the root offset relative to that position.
         */
        public fun asRoot(buffer: ReadWriteBuffer, obj: UserStateCommand): UserStateCommand =
            obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)

        public fun UserStateCommandBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean =
            Table.hasIdentifier(buffer, "UCMD")

        public fun createUserStateCommand(
            builder: FlatBufferBuilder,
            protocolVersion: UInt,
            rootId: ULong?,
            writerId: ULong?,
            writesOffset: VectorOffset<Offset<UserStateWrite>>,
        ): Offset<UserStateCommand> {
            builder.startTable(4)
            // The 8-byte ids are added before the 4-byte fields for alignment, and a null id is
            // left out.
            writerId?.let { addWriterId(builder, it) }
            rootId?.let { addRootId(builder, it) }
            addWrites(builder, writesOffset)
            addProtocolVersion(builder, protocolVersion)
            return endUserStateCommand(builder)
        }

        public fun startUserStateCommand(builder: FlatBufferBuilder) = builder.startTable(4)

        public fun addProtocolVersion(builder: FlatBufferBuilder, protocolVersion: UInt) =
            builder.add(0, protocolVersion, 1u)

        public fun addRootId(builder: FlatBufferBuilder, rootId: ULong) =
            builder.add(1, rootId, null)

        public fun addWriterId(builder: FlatBufferBuilder, writerId: ULong) =
            builder.add(2, writerId, null)

        public fun addWrites(builder: FlatBufferBuilder, writes: VectorOffset<Offset<UserStateWrite>>) =
            builder.add(3, writes, 0)

        public fun createWritesVector(builder: FlatBufferBuilder, vector: OffsetArray<UserStateWrite>): VectorOffset<Offset<UserStateWrite>> {
            builder.startVector(4, vector.size, 4)
            // Adding from last to first keeps vector order equal to array order once the buffer is
            // read.
            for (i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        public fun startWritesVector(builder: FlatBufferBuilder, numElems: Int) =
            builder.startVector(4, numElems, 4)

        public fun endUserStateCommand(builder: FlatBufferBuilder): Offset<UserStateCommand> {
            val o: Offset<UserStateCommand> = builder.endTable()
            // Slot 10 is the writes vector, so a command built without writes fails here rather
            // than on read.
            builder.required(o, 10, "writes")
            return o
        }

        public fun finishUserStateCommandBuffer(builder: FlatBufferBuilder, offset: Offset<UserStateCommand>) =
            builder.finish(offset, "UCMD")

        /**
         * The size prefix comes before the root offset, so a reader must skip four bytes before
         * asRoot.
         */
        public fun finishSizePrefixedUserStateCommandBuffer(builder: FlatBufferBuilder, offset: Offset<UserStateCommand>) =
            builder.finishSizePrefixed(offset, "UCMD")
    }
}
