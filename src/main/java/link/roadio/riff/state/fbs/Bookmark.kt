/*
 * Reads and writes a bookmark in FlatBuffers form: optional id and occurrence id, a position in
 * microseconds and a required label. Getters resolve fields in place through the vtable. To write,
 * create the label string first, then call startBookmark, the add calls and endBookmark.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class Bookmark : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer): Bookmark {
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
    public val id : ULong?
        get() {
            val o = offset(4)
            return if(o != 0) {
                bb.getULong(o + bufferPos)
            } else {
              null
            }
        }
    public val occurrenceId : ULong?
        get() {
            val o = offset(6)
            return if(o != 0) {
                bb.getULong(o + bufferPos)
            } else {
              null
            }
        }
    public val positionUs : Long
        get() {
            val o = offset(8)
            return if (o != 0) {
                bb.getLong(o + bufferPos)
            } else {
                0L
            }
        }
    public val label : String?
        get() {
            val o = offset(10)
            return if (o != 0) {
                string(o + bufferPos)
            } else {
                null
            }
        }
    public companion object {
        public fun startBookmark(builder: FlatBufferBuilder) = builder.startTable(4)
        public fun addId(builder: FlatBufferBuilder, id: ULong)
          = builder.add(0, id, null)
        public fun addOccurrenceId(builder: FlatBufferBuilder, occurrenceId: ULong)
          = builder.add(1, occurrenceId, null)
        public fun addPositionUs(builder: FlatBufferBuilder, positionUs: Long)
          = builder.add(2, positionUs, 0L)
        public fun addLabel(builder: FlatBufferBuilder, label: Offset<String>)
          = builder.add(3, label, 0)
        public fun endBookmark(builder: FlatBufferBuilder) : Offset<Bookmark> {
          val o: Offset<Bookmark> = builder.endTable()
          // Slot 10 is label, and the build fails if it was never added.
          builder.required(o, 10, "label")
          return o
        }
    }
}
