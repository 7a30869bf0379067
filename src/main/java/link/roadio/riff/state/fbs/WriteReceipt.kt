/*
 * Reads and writes a fixed 16-byte struct of two unsigned longs, writerId at offset 0 and sequence
 * at offset 8, aligned to 8 bytes.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Struct
import com.google.flatbuffers.kotlin.emptyBuffer

class WriteReceipt : Struct() {

  // Binds this struct to the buffer; an empty buffer resets the position.
  fun init(i: Int, buffer: ReadWriteBuffer) : WriteReceipt {
    bb = buffer
    bufferPos = if (bb == emptyBuffer) 0 else i
    return this
  }
  val writerId : ULong 
      get() = bb.getULong(bufferPos)
  val sequence : ULong 
      get() = bb.getULong(bufferPos + 8)
  companion object {
    fun createWriteReceipt(builder: FlatBufferBuilder, writerId: ULong, sequence: ULong) : Offset<WriteReceipt> {
      builder.prep(8, 16)
      // The builder fills the buffer from the end backward, so sequence is put first and writerId
      // lands at the lower address.
      builder.put(sequence)
      builder.put(writerId)
      return Offset(builder.offset())
    }
  }
}
