/*
 * Views and writes a fixed 32-byte, 8-aligned struct of four 64-bit values at byte offsets 0, 8,
 * 16 and 24. The struct has no vtable, so init only records the position. createHistoryEntry
 * writes the struct inline, so it must be called where the enclosing vector or table expects the
 * struct.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Struct
import com.google.flatbuffers.kotlin.emptyBuffer

public class HistoryEntry : Struct() {

  public fun init(i: Int, buffer: ReadWriteBuffer): HistoryEntry {
    bb = buffer
    bufferPos = if (bb == emptyBuffer) 0 else i
    return this
  }
  public val generation: ULong
    get() = bb.getULong(bufferPos)
  public val mediaHi: Long
    get() = bb.getLong(bufferPos + 8)
  public val mediaLo: Long
    get() = bb.getLong(bufferPos + 16)
  public val flagsData: ULong
    get() = bb.getULong(bufferPos + 24)
  public companion object {
    // Fields are written in reverse order since the builder grows downwards.
    public fun createHistoryEntry(builder: FlatBufferBuilder, generation: ULong, mediaHi: Long, mediaLo: Long, flagsData: ULong): Offset<HistoryEntry> {
      builder.prep(8, 32)
      builder.put(flagsData)
      builder.put(mediaLo)
      builder.put(mediaHi)
      builder.put(generation)
      // The returned offset is measured from the buffer's end.
      return Offset(builder.offset())
    }
  }
}
