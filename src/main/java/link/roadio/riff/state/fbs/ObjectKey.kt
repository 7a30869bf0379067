/*
 * Reads and builds a table that keys a stored object by kind, an optional numeric id and an
 * optional inline MediaKey. Readers call asRoot or init, and each getter then finds its field
 * through the vtable. Writers call startObjectKey, the add functions and then endObjectKey,
 * writing any MediaKey with createMediaKey just before addMediaId.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

/**
 * Key of a stored object: its [kind], plus an optional [objectId] and
 * [mediaId].
 */
class ObjectKey : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): ObjectKey {
        bb = buffer
        if (bb != emptyBuffer) {
            bufferPos = i
            // The table begins with a signed offset back to its vtable, and the first short of the
            // vtable holds the vtable's size.
            vtableStart = bufferPos - bb.getInt(bufferPos)
            vtableSize = bb.getShort(vtableStart).toInt()
        } else {
            bufferPos = 0
            vtableStart = 0
            vtableSize = 0
        }
        return this
    }

    val kind: ObjectKind
        get() {
            val o = offset(4)
            // Field 0 uses vtable slot 4, and an absent kind reads as 0, which is the same value
            // as Track.
            return if (0 != o) ObjectKind(bb.getUByte(o + bufferPos)) else ObjectKind(0u)
        }

    val objectId: ULong?
        get() {
            val o = offset(6)
            // An absent id reads as null rather than 0, so a stored zero stays distinct from no
            // id.
            return if (o != 0) bb.getULong(o + bufferPos) else null
        }

    fun mediaId(obj: MediaKey): MediaKey? {
        val o = offset(8)
        // The struct lies inline in the table, so obj is just pointed at it, and passing one in
        // avoids an allocation on each read.
        return if (o != 0) obj.init(o + bufferPos, bb) else null
    }

    val mediaId: MediaKey?
        get() = mediaId(MediaKey())

    companion object {
        fun asRoot(buffer: ReadWriteBuffer): ObjectKey = asRoot(buffer, ObjectKey())
        fun asRoot(buffer: ReadWriteBuffer, obj: ObjectKey): ObjectKey {
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        fun validateVersion(): Int = 1


        fun startObjectKey(builder: FlatBufferBuilder) = builder.startTable(3)
        fun addKind(builder: FlatBufferBuilder, kind: ObjectKind) = builder.add(0, kind.value, 0u)
        fun addObjectId(builder: FlatBufferBuilder, objectId: ULong) = builder.add(1, objectId, null)
        fun addMediaId(builder: FlatBufferBuilder, mediaId: Offset<MediaKey>) = builder.addStruct(2, mediaId.value, 0)
        fun endObjectKey(builder: FlatBufferBuilder): Offset<ObjectKey> = builder.endTable()

    }
}
