/*
 * Reads and writes the root table of a buffer tagged PHST, which holds a required header struct
 * and a required vector of 32-byte HistoryEntry structs. Building runs in a fixed order. First
 * open the entries vector with startEntriesVector, write each entry with createHistoryEntry, and
 * end the vector. Then call startListeningHistory, build the header inline and add it, add the
 * vector offset, and close with endListeningHistory before finishing.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

public class ListeningHistory : Table() {

  // Points this accessor at the table at position i, reading its vtable unless the buffer is empty.
  public fun init(i: Int, buffer: ReadWriteBuffer): ListeningHistory {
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
  public val header: FileHeader?
    get() = header(FileHeader())
  public fun header(obj: FileHeader): FileHeader? {
    val o = offset(4)
    return if (o != 0) {
      obj.init(o + bufferPos, bb)
    } else {
      null
    }
  }
  public fun entries(j: Int): HistoryEntry? = entries(HistoryEntry(), j)
  // Entries are stored inline as 32-byte structs.
  public fun entries(obj: HistoryEntry, j: Int): HistoryEntry? {
    val o = offset(6)
    return if (o != 0) {
      // vector(o) gives the first element's position; for j = 2 the entry starts 64 bytes past it.
      // j must lie in 0 until entriesLength.
      obj.init(vector(o) + j * 32, bb)
    } else {
      null
    }
  }
  public val entriesLength: Int
    get() {
      val o = offset(6)
      // A missing vector counts as empty rather than null.
      return if (o == 0) 0 else vectorLength(o)
    }
  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): ListeningHistory = asRoot(buffer, ListeningHistory())
    public fun asRoot(buffer: ReadWriteBuffer, obj: ListeningHistory): ListeningHistory {
      return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
    }
    public fun startListeningHistory(builder: FlatBufferBuilder): Unit = builder.startTable(2)
    public fun addHeader(builder: FlatBufferBuilder, header: Offset<FileHeader>) {
        builder.addStruct(0, header.value, 0)
    }
    public fun addEntries(builder: FlatBufferBuilder, entries: VectorOffset<HistoryEntry>) {
        builder.add(1, entries, 0)
    }
    /**
     * Element size 32 and alignment 8 match HistoryEntry's layout; entries go in last-first
     * because the builder grows downward.
     */
    public fun startEntriesVector(builder: FlatBufferBuilder, numElems: Int): Unit = builder.startVector(32, numElems, 8)
    public fun endListeningHistory(builder: FlatBufferBuilder): Offset<ListeningHistory> {
        val o: Offset<ListeningHistory> = builder.endTable()
        builder.required(o, 4, "header")
        // Both header and entries must be present, or the builder fails.
        builder.required(o, 6, "entries")
        return o
    }
    public fun finishListeningHistoryBuffer(builder: FlatBufferBuilder, offset: Offset<ListeningHistory>) {
      builder.finish(offset, "PHST")
    }
    public fun finishSizePrefixedListeningHistoryBuffer(builder: FlatBufferBuilder, offset: Offset<ListeningHistory>) {
      builder.finishSizePrefixed(offset, "PHST")
    }
    public fun validateVersion(): Int = 1
    /**
     * Checks only the identifier bytes, not the table contents.
     */
    public fun ListeningHistoryBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean = Table.hasIdentifier(buffer, "PHST")
  }
}
