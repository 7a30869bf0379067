/*
 * Reads and builds a one-field table holding an optional queue id, the form ProfileState uses for
 * lastQueue. createQueueRef builds the whole table in a single call, and the start, add and end
 * methods do the same in separate steps.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class QueueRef : Table() {

  public fun init(i: Int, buffer: ReadWriteBuffer): QueueRef {
    bb = buffer
    // An empty buffer leaves the table positioned at zero.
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

  public val id: ULong?
    get() {
    val o = offset(4)
    // An absent id reads as null, as it does for a ref built by createQueueRef with a null id.
    return if (o != 0) { bb.getULong(o + bufferPos) } else {
      null
    }
  }

  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): QueueRef = asRoot(buffer, QueueRef())

    public fun asRoot(buffer: ReadWriteBuffer, obj: QueueRef): QueueRef {
      val n = buffer.getInt(buffer.limit)
      return obj.init(n + buffer.limit, buffer)
    }

    public fun validateVersion(): Int = 1

    public fun createQueueRef(builder: FlatBufferBuilder, id: ULong?): Offset<QueueRef> {
      builder.startTable(1)
      // When id is null no field is added, which leaves an empty table whose id reads back as
      // null.
      if (id != null) { addId(builder, id) } ;return endQueueRef(builder)
    }

    public fun startQueueRef(builder: FlatBufferBuilder) {
      builder.startTable(1)
    }
    public fun addId(builder: FlatBufferBuilder, id: ULong) {
      builder.add(0, id, null)
    }
    public fun endQueueRef(builder: FlatBufferBuilder): Offset<QueueRef> {
      // No field is required, so an empty ref passes without any check.
      val o: Offset<QueueRef> = builder.endTable()
      return o
    }
  }
}
