/*
 * Views and writes a fixed 24-byte inline record with a 64-bit hi at byte 0, a 64-bit lo at byte 8
 * and a flag byte at byte 16. init points the view at a position, the getters read those offsets,
 * and createMediaKey writes the same layout.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Struct
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
class MediaKey : Struct() {

    fun init(i: Int, buffer: ReadWriteBuffer): MediaKey {
        bb = buffer
        bufferPos = if (bb == emptyBuffer) 0 else i
        return this
    }

    val hi: Long
        get() = bb.getLong(bufferPos + 0)
    val lo: Long
        get() = bb.getLong(bufferPos + 8)
    val loPresent: Boolean
        get() = 0.toByte() != bb.get(bufferPos + 16)

    companion object {
        fun createMediaKey(builder: FlatBufferBuilder, hi: Long, lo: Long, loPresent: Boolean): Offset<MediaKey> {
            // The builder writes backwards, so the seven padding bytes go in first and hi goes in
            // last, which puts hi at the lowest offset.
            builder.prep(8, 24)
            builder.pad(7)
            builder.put(loPresent)
            builder.put(lo)
            builder.put(hi)
            return Offset(builder.offset())
        }
    }
}
