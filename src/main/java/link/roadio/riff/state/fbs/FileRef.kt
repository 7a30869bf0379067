/*
 * Reads and writes one FlatBuffers table that describes a stored file: its kind, profile slot,
 * generation, optional object id, byte length and a required xxh364 string. Reading starts with
 * init or asRoot, and each getter then looks up its vtable slot with offset() and falls back to a
 * default when the slot is absent. Writing goes through createFileRef, or through the start, add
 * and end helpers, on a FlatBufferBuilder. endFileRef rejects a table that lacks the string.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class FileRef : Table() {

  // Points this accessor at the table at position i, reading its vtable unless the buffer is empty.
  public fun init(i: Int, buffer: ReadWriteBuffer): FileRef {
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
  public val kind: FileKind
    get() {
      val o = offset(4)
      return if(o != 0) {
          FileKind(bb.getUByte(o + bufferPos))
      } else {
        FileKind(0u)
      }
    }
  public val profileSlot: UByte
    get() {
      val o = offset(6)
      return if(o != 0) {
          bb.getUByte(o + bufferPos)
      } else {
        0u
      }
    }
  public val generation: ULong
    get() {
      val o = offset(8)
      return if(o != 0) {
          bb.getULong(o + bufferPos)
      } else {
        0u
      }
    }
  /**
   * Optional scalar: a stored 0 reads back as 0, and only a missing slot gives null, because
   * addObjectId writes with a null default.
   */
  public val objectId: ULong?
    get() {
      val o = offset(10)
      return if(o != 0) {
          bb.getULong(o + bufferPos)
      } else {
        null
      }
    }
  public val byteLength: ULong
    get() {
      val o = offset(12)
      return if(o != 0) {
          bb.getULong(o + bufferPos)
      } else {
        0u
      }
    }
  public val xxh364: String?
    get() {
      val o = offset(14)
      return if (o != 0) string(o + bufferPos) else null
    }
  /**
   * Exposes the raw bytes of the xxh364 string, with element size 1, without decoding them to a
   * String.
   */
  public fun xxh364AsBuffer(): ReadBuffer = vectorAsBuffer(bb, 14, 1)
  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): FileRef = asRoot(buffer, FileRef())
    public fun asRoot(buffer: ReadWriteBuffer, obj: FileRef): FileRef {
      // The root offset is read at buffer.limit and added to that position, which gives the
      // table's absolute start.
      return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
    }
    // xxh364Offset must already exist, since a string can't be built while a table is open; fields
    // are added largest first to keep padding small.
    public fun createFileRef(builder: FlatBufferBuilder, kind: FileKind, profileSlot: UByte, generation: ULong, objectId: ULong?, byteLength: ULong, xxh364Offset: Offset<String>): Offset<FileRef> {
      builder.startTable(6)
      addByteLength(builder, byteLength)
      objectId?.let { addObjectId(builder, it) }
      addGeneration(builder, generation)
      addXxh364(builder, xxh364Offset)
      addProfileSlot(builder, profileSlot)
      addKind(builder, kind)
      return endFileRef(builder)
    }
    public fun startFileRef(builder: FlatBufferBuilder): Unit = builder.startTable(6)
    public fun addKind(builder: FlatBufferBuilder, kind: FileKind) {
        // A value equal to the default is not written, so Installation costs no bytes and reads
        // back through the getter's fallback.
        builder.add(0, kind.value, 0u)
    }
    public fun addProfileSlot(builder: FlatBufferBuilder, profileSlot: UByte) {
        builder.add(1, profileSlot, 0u)
    }
    public fun addGeneration(builder: FlatBufferBuilder, generation: ULong) {
        builder.add(2, generation, 0uL)
    }
    public fun addObjectId(builder: FlatBufferBuilder, objectId: ULong) {
        builder.add(3, objectId, null)
    }
    public fun addByteLength(builder: FlatBufferBuilder, byteLength: ULong) {
        builder.add(4, byteLength, 0uL)
    }
    public fun addXxh364(builder: FlatBufferBuilder, xxh364: Offset<String>) {
        builder.add(5, xxh364, 0)
    }
    public fun endFileRef(builder: FlatBufferBuilder): Offset<FileRef> {
        val o: Offset<FileRef> = builder.endTable()
        builder.required(o, 14, "xxh3_64")
        return o
    }
    public fun validateVersion(): Int = 1
  }
}
