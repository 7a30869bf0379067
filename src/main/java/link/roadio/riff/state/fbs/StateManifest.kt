/*
 * Reads and builds a FlatBuffers table with a format version, an optional root id and a required
 * vector of FileRef tables. Readers get a StateManifest from asRoot and then read fields through
 * vtable lookups that fall back to defaults. Writers must build each FileRef and the files vector
 * before starting this table, then create the table and finish the buffer with the SMNF
 * identifier.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

public class StateManifest : Table() {

    /**
     * The Int at i is a signed distance back to the vtable, whose first Short is the vtable's
     * size; an empty buffer zeroes everything, so every field reads as absent.
     */
    public fun init(i: Int, buffer: ReadWriteBuffer): StateManifest {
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
            // Vtable slot 4 is field 0. An offset of 0 means it was never written, which is also
            // the case when the builder skipped a value equal to the default 0u.
            val o = offset(4)
            return if (o != 0) {
                bb.getUInt(o + bufferPos)
            } else {
                0u
            }
        }

    public val rootId: ULong?
        get() {
            val o = offset(6)
            return if (o != 0) {
                bb.getULong(o + bufferPos)
            } else {
                null
            }
        }

    public fun files(j: Int): FileRef? = files(FileRef(), j)

    public fun files(obj: FileRef, j: Int): FileRef? {
        val o = offset(8)
        return if (o != 0) {
            // Entries are 4-byte offsets, so entry j sits j * 4 past the vector start and indirect
            // follows it to its FileRef; j must stay below filesLength.
            obj.init(indirect(vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    public val filesLength: Int
        get() {
            val o = offset(8)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    public companion object {
        public fun validateVersion(): Int = 1

        public fun asRoot(buffer: ReadWriteBuffer): StateManifest =
            asRoot(buffer, StateManifest())

        public fun asRoot(buffer: ReadWriteBuffer, obj: StateManifest): StateManifest =
            obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)

        public fun StateManifestBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean =
            Table.hasIdentifier(buffer, "SMNF")

        public fun createStateManifest(
            builder: FlatBufferBuilder,
            formatVersion: UInt,
            rootId: ULong?,
            filesOffset: VectorOffset<Offset<FileRef>>,
        ): Offset<StateManifest> {
            builder.startTable(3)
            // The 8-byte rootId goes in before the 4-byte fields so the builder pads less; a null
            // rootId is not written.
            rootId?.let { addRootId(builder, it) }
            addFiles(builder, filesOffset)
            addFormatVersion(builder, formatVersion)
            return endStateManifest(builder)
        }

        public fun startStateManifest(builder: FlatBufferBuilder) = builder.startTable(3)

        public fun addFormatVersion(builder: FlatBufferBuilder, formatVersion: UInt) =
            builder.add(0, formatVersion, 0u)

        public fun addRootId(builder: FlatBufferBuilder, rootId: ULong) =
            builder.add(1, rootId, null)

        public fun addFiles(builder: FlatBufferBuilder, files: VectorOffset<Offset<FileRef>>) =
            builder.add(2, files, 0)

        public fun createFilesVector(builder: FlatBufferBuilder, vector: OffsetArray<FileRef>): VectorOffset<Offset<FileRef>> {
            // The builder grows backward, so for [a, b, c] it adds c, b, a and readers see a, b,
            // c.
            builder.startVector(4, vector.size, 4)
            for (i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        public fun startFilesVector(builder: FlatBufferBuilder, numElems: Int) =
            builder.startVector(4, numElems, 4)

        public fun endStateManifest(builder: FlatBufferBuilder): Offset<StateManifest> {
            val o: Offset<StateManifest> = builder.endTable()
            // Fails the build if slot 8, the files vector, was never added.
            builder.required(o, 8, "files")
            return o
        }

        public fun finishStateManifestBuffer(builder: FlatBufferBuilder, offset: Offset<StateManifest>) =
            builder.finish(offset, "SMNF")

        public fun finishSizePrefixedStateManifestBuffer(builder: FlatBufferBuilder, offset: Offset<StateManifest>) =
            builder.finishSizePrefixed(offset, "SMNF")
    }
}
