/*
 * Reads and writes a fixed 32-byte struct stored inline with no vtable, so every field is always
 * present at a fixed offset. Generation is at 0, an embedded 16-byte WriteReceipt at 8,
 * formatVersion at 24 and profileSlot at 28, followed by 3 padding bytes.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Struct
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
class FileHeader : Struct() {

    fun init(i: Int, buffer: ReadWriteBuffer): FileHeader {
        bb = buffer
        bufferPos = if (bb == emptyBuffer) 0 else i
        return this
    }
    val generation: ULong
        get() = bb.getULong(bufferPos + 0)
    val receipt: WriteReceipt
        get() = receipt(WriteReceipt())
    fun receipt(obj: WriteReceipt): WriteReceipt = obj.init(bufferPos + 8, bb)
    val formatVersion: UInt
        get() = bb.getUInt(bufferPos + 24)
    val profileSlot: UByte
        get() = bb.getUByte(bufferPos + 28)
    companion object {
        fun createFileHeader(builder: FlatBufferBuilder, generation: ULong, receipt_writerId: ULong, receipt_sequence: ULong, formatVersion: UInt, profileSlot: UByte): Offset<FileHeader> {
            // Struct fields are written back to front.
            builder.prep(8, 32)
            // The prep above aligns to 8 and reserves all 32 bytes. These 3 pad bytes fill offsets
            // 29 to 31, so the struct's size stays a multiple of 8.
            builder.pad(3)
            builder.put(profileSlot)
            builder.put(formatVersion)
            builder.prep(8, 16)
            // Writing back to front puts receipt_writerId before receipt_sequence in memory, at
            // header offsets 8 and 16.
            builder.put(receipt_sequence)
            builder.put(receipt_writerId)
            builder.put(generation)
            return Offset(builder.offset())
        }
    }
}
