/*
 * Reads and writes a reaction record in FlatBuffers form: a required ObjectKey target, a one-byte
 * Preference and a banned flag. Getters resolve fields in place through the vtable. To write,
 * build the target table first, then call createReaction, or startReaction, the add calls and
 * endReaction. Absent scalars read as Preference(0u) and false.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class Reaction : Table() {

    /**
     * The int at i is the signed distance back to the vtable. Its first short is the vtable size,
     * and slots past it read as absent.
     */
    public fun init(i: Int, buffer: ReadWriteBuffer): Reaction {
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
     * A fresh ObjectKey is allocated per read; the overload lets a caller reuse one.
     */
    public val target : link.roadio.riff.state.fbs.ObjectKey? get() = target(ObjectKey())
    public fun target(obj: ObjectKey): ObjectKey? {
        val o = offset(4)
        return if (o != 0) {
            obj.init(indirect(o + bufferPos), bb)
        } else {
            null
        }
    }
    public val preference : link.roadio.riff.state.fbs.Preference
        get() {
            val o = offset(6)
            return if (o != 0) {
                link.roadio.riff.state.fbs.Preference(bb.getUByte(o + bufferPos))
            } else {
                link.roadio.riff.state.fbs.Preference(0u)
            }
        }
    public val banned : Boolean
        get() {
            val o = offset(8)
            return if (o != 0) {
                // Any nonzero byte counts as true, not just 1.
                0.toByte() != bb.get(o + bufferPos)
            } else {
                false
            }
        }
    public companion object {
        public fun createReaction(builder: FlatBufferBuilder, targetOffset: Offset<ObjectKey>, preference: link.roadio.riff.state.fbs.Preference, banned: Boolean) : Offset<Reaction> {
            builder.startTable(3)
            // The 4-byte target offset goes in before the two 1-byte fields to keep padding small.
            addTarget(builder, targetOffset)
            addBanned(builder, banned)
            addPreference(builder, preference)
            return endReaction(builder)
        }
        public fun startReaction(builder: FlatBufferBuilder) = builder.startTable(3)
        public fun addTarget(builder: FlatBufferBuilder, target: Offset<ObjectKey>)
          = builder.add(0, target, 0)
        public fun addPreference(builder: FlatBufferBuilder, preference: link.roadio.riff.state.fbs.Preference)
          = builder.add(1, preference.value, 0u)
        /**
         * A false flag equals the default, so it is not stored unless defaults are forced, and it
         * reads back as false through the getter's fallback.
         */
        public fun addBanned(builder: FlatBufferBuilder, banned: Boolean)
          = builder.add(2, banned, false)
        public fun endReaction(builder: FlatBufferBuilder) : Offset<Reaction> {
          val o: Offset<Reaction> = builder.endTable()
          // Slot 4 is target, and the build fails if it was never added.
          builder.required(o, 4, "target")
          return o
        }
        public fun asRoot(buffer: ReadWriteBuffer) : link.roadio.riff.state.fbs.Reaction =
            asRoot(buffer, link.roadio.riff.state.fbs.Reaction())
        /**
         * Reads the root offset stored at buffer.limit and adds limit to reach the table.
         */
        public fun asRoot(buffer: ReadWriteBuffer, obj: link.roadio.riff.state.fbs.Reaction) : link.roadio.riff.state.fbs.Reaction
            = obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)

        public fun validateVersion() = 1
    }
}
