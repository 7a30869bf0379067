/*
 * Reads and builds a FlatBuffers table with a format version, an optional manifest id, a byte
 * length and a required string named xxh364. Getters find each field through the vtable set up by
 * init and return a default when it is absent. Writers create the string first, then the table,
 * then finish the buffer with the SPTR identifier.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class StatePointer : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer): StatePointer {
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

    public val formatVersion: UInt
        get() {
            val o = offset(4)
            return if (o != 0) {
                bb.getUInt(o + bufferPos)
            } else {
                0u
            }
        }

    public val manifestId: ULong?
        get() {
            // The null default lets a stored 0 be told apart from an id that was never set.
            val o = offset(6)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public val byteLength: ULong
        get() {
            val o = offset(8)
            // A length of 0 is never stored, because addByteLength drops values equal to the 0UL
            // default.
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                0UL
            }
        }

    public val xxh364: String?
        get() {
            val o = offset(10)
            return if (o != 0) {
                // Follows the stored offset to a length-prefixed string and decodes it on every
                // call.
                string(o + bufferPos)
            } else {
                null
            }
        }

    /**
     * Gives the string's raw bytes without decoding them.
     */
    public fun xxh364AsBuffer(): ReadBuffer = vectorAsBuffer(bb, 10, 1)

    public companion object {
        public fun validateVersion(): Int = 1

        public fun asRoot(buffer: ReadWriteBuffer): StatePointer =
            asRoot(buffer, StatePointer())

        // Reads the root offset stored at buffer.limit and adds that position to it.
        public fun asRoot(buffer: ReadWriteBuffer, obj: StatePointer): StatePointer =
            obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)

        public fun StatePointerBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean =
            Table.hasIdentifier(buffer, "SPTR")

        public fun createStatePointer(
            builder: FlatBufferBuilder,
            formatVersion: UInt,
            manifestId: ULong?,
            byteLength: ULong,
            xxh364Offset: Offset<String>,
        ): Offset<StatePointer> {
            builder.startTable(4)
            // The two 8-byte fields go first, then the two 4-byte ones, so less padding is needed.
            addByteLength(builder, byteLength)
            manifestId?.let { addManifestId(builder, it) }
            addXxh364(builder, xxh364Offset)
            addFormatVersion(builder, formatVersion)
            return endStatePointer(builder)
        }

        public fun startStatePointer(builder: FlatBufferBuilder) = builder.startTable(4)

        public fun addFormatVersion(builder: FlatBufferBuilder, formatVersion: UInt) =
            builder.add(0, formatVersion, 0u)

        public fun addManifestId(builder: FlatBufferBuilder, manifestId: ULong) =
            builder.add(1, manifestId, null)

        public fun addByteLength(builder: FlatBufferBuilder, byteLength: ULong) =
            builder.add(2, byteLength, 0UL)

        public fun addXxh364(builder: FlatBufferBuilder, xxh364: Offset<String>) =
            builder.add(3, xxh364, 0)

        public fun endStatePointer(builder: FlatBufferBuilder): Offset<StatePointer> {
            val o: Offset<StatePointer> = builder.endTable()
            // Slot 10 is the string field; a pointer without it cannot be finished.
            builder.required(o, 10, "xxh3_64")
            return o
        }

        public fun finishStatePointerBuffer(builder: FlatBufferBuilder, offset: Offset<StatePointer>) =
            builder.finish(offset, "SPTR")

        // Writes a 4-byte length before the root offset, so a reader must step past it before
        // calling asRoot.
        public fun finishSizePrefixedStatePointerBuffer(builder: FlatBufferBuilder, offset: Offset<StatePointer>) =
            builder.finishSizePrefixed(offset, "SPTR")
    }
}
