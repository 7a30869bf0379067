/*
 * Reads and writes a two-field table that pairs a required ObjectKey target with a ContentKind. A
 * reader obtains it through asRoot or init and follows target to the nested table. A writer builds
 * the ObjectKey first, then runs createClassificationOverride, or the start, add and end methods,
 * on the same builder.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
class ClassificationOverride : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): ClassificationOverride {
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
     * The property allocates a new ObjectKey on every read, while the function variant lets a
     * caller reuse one object across reads.
     */
    val target: ObjectKey?
        get() = this.target(ObjectKey())
    fun target(obj: ObjectKey): ObjectKey? {
        val o = offset(4)
        return if (o != 0) {
            // indirect follows the relative offset stored in the field to the start of the nested
            // ObjectKey table.
            obj.init(indirect(o + bufferPos), bb)
        } else {
            null
        }
    }

    val kind: ContentKind
        get() {
            val o = offset(6)
            // An absent kind reads as 0, which is Music, and addKind omits 0 for the same reason;
            // any other byte is wrapped without checking.
            return if (o != 0) ContentKind(bb.getUByte(o + bufferPos)) else ContentKind(0u)
        }

    companion object {

        fun validateVersion() = 1

        fun asRoot(buffer: ReadWriteBuffer, obj: ClassificationOverride): ClassificationOverride = obj.init(
            buffer.getInt(buffer.limit) + buffer.limit, buffer)

        fun asRoot(buffer: ReadWriteBuffer): ClassificationOverride = asRoot(buffer, ClassificationOverride())

        fun createClassificationOverride(
            builder: FlatBufferBuilder,
            targetOffset: Offset<ObjectKey>,
            kind: ContentKind
        ): Offset<ClassificationOverride> {
            // The target offset must already exist on the builder before this table opens.
            builder.startTable(2)
            addTarget(builder, targetOffset)
            addKind(builder, kind)
            return endClassificationOverride(builder)
        }

        fun startClassificationOverride(builder: FlatBufferBuilder) = builder.startTable(2)
        fun addTarget(builder: FlatBufferBuilder, target: Offset<ObjectKey>) = builder.add(0, target, 0)
        fun addKind(builder: FlatBufferBuilder, kind: ContentKind) = builder.add(1, kind.value, 0u)
        fun endClassificationOverride(builder: FlatBufferBuilder): Offset<ClassificationOverride> {
            val o: Offset<ClassificationOverride> = builder.endTable()
            // Fails naming target if vtable offset 4 was never set.
            builder.required(o, 4, "target")
            return o
        }

    }
}
