/*
 * Reads and builds one queue entry table: an optional occurrence id, a required media key struct
 * and label string, and an optional known duration. It is built with startQueueItem, the add calls
 * and endQueueItem, and the label string must be created before the table starts.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class QueueItem : Table() {

  public fun init(i: Int, buffer: ReadWriteBuffer): QueueItem {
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

  public val occurrenceId: ULong?
    get() {
    val o = offset(4)
    // An absent id reads as null rather than 0, so callers can tell a missing occurrence from id
    // 0.
    return if (o != 0) { bb.getULong(o + bufferPos) } else {
      null
    }
  }
  public val mediaId: MediaKey? get() = mediaId(MediaKey())

  public fun mediaId(obj: MediaKey): MediaKey? {
    val o = offset(6)
    if (o != 0) {
      // mediaId is an inline struct, so it is read at o + bufferPos without indirect.
      return obj.init(o + bufferPos, bb)
    }

    return null
  }
  public val label: String?
    get() {
    val o = offset(8)
    return if (o != 0) { string(o + bufferPos) } else {
      null
    }
  }
  /**
   * Returns the raw UTF-8 bytes of the label (slot offset 8, 1-byte elements) without building a
   * String.
   */
  public fun labelAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 8, 1)

  public val knownDurationUs: Long
    get() {
    val o = offset(10)
    // A missing field reads as -1, which matches the default used when writing.
    return if (o != 0) { bb.getLong(o + bufferPos) } else {
      -1
    }
  }

  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): QueueItem = asRoot(buffer, QueueItem())

    public fun asRoot(buffer: ReadWriteBuffer, obj: QueueItem): QueueItem {
      val n = buffer.getInt(buffer.limit)
      return obj.init(n + buffer.limit, buffer)
    }

    public fun validateVersion(): Int = 1

    public fun startQueueItem(builder: FlatBufferBuilder) {
      builder.startTable(4)
    }
    public fun addOccurrenceId(builder: FlatBufferBuilder, occurrenceId: ULong) {
      builder.add(0, occurrenceId, null)
    }
    public fun addMediaId(builder: FlatBufferBuilder, mediaId: Offset<MediaKey>) {
      builder.addStruct(1, mediaId.value, 0)
    }
    public fun addLabel(builder: FlatBufferBuilder, label: Offset<String>) {
      builder.add(2, label, 0)
    }
    public fun addKnownDurationUs(builder: FlatBufferBuilder, knownDurationUs: Long) {
      // Because the default is -1L, a duration of -1 may be left out of the buffer and still reads
      // back as -1.
      builder.add(3, knownDurationUs, -1L)
    }
    public fun endQueueItem(builder: FlatBufferBuilder): Offset<QueueItem> {
      val o: Offset<QueueItem> = builder.endTable()
      // media_id and label must be set, while occurrence_id and known_duration_us may be omitted.
      builder.required(o, 6, "media_id")
      builder.required(o, 8, "label")
      return o
    }
  }
}
