/*
 * Reads and writes a two-field FlatBuffers table holding a genre id and a confidence score.
 * Reading starts at asRoot, which finds the root table and calls init to aim the reader at its
 * vtable. The getters then look up their slots there and fall back to zero when a slot is absent.
 * Writing is either createAnalysisGenre or the same sequence by hand: start, add fields, end.
 */
package link.roadio.riff.indexer.analysis.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

/**
 * A genre classification result.
 */
@Suppress("unused")
class AnalysisGenre : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): AnalysisGenre {
        bb = buffer
        // Locate the vtable of the table at position i; an empty buffer leaves the table unset.
        if (bb != emptyBuffer) {
            bufferPos = i
            // The table's first int is a signed distance back to its vtable, so subtracting it
            // from the table position gives the vtable start.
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
     * Slot 4 is field 0; offset yields 0 when the vtable is too short or the field was never
     * written, so a missing id reads as 0L.
     */
    val genreId: Long get() {
        val o = offset(4)
        return if (o != 0) bb.getLong(o + bufferPos) else 0L
    }
    val confidence: Float get() {
        val o = offset(6)
        return if (o != 0) bb.getFloat(o + bufferPos) else 0.0f
    }
    companion object {
        fun validateVersion(): Int = 1
        fun asRoot(buffer: ReadWriteBuffer): AnalysisGenre = asRoot(buffer,
            AnalysisGenre())
        /**
         * Passing an existing obj lets callers reuse one reader across buffers instead of
         * allocating a new one each time.
         */
        fun asRoot(buffer: ReadWriteBuffer, obj: AnalysisGenre): AnalysisGenre {
            // The root table offset is stored at the buffer's limit.
            return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
        }
        fun createAnalysisGenre(builder: FlatBufferBuilder, genreId: Long, confidence:
                Float)
                : Offset<AnalysisGenre> {
            builder.startTable(2)
            addGenreId(builder, genreId)
            addConfidence(builder, confidence)
            return endAnalysisGenre(builder)
        }
        fun startAnalysisGenre(builder: FlatBufferBuilder) = builder.startTable(2)
        
        fun addGenreId(builder: FlatBufferBuilder, genreId: Long)
                = builder.add(0, genreId, 0L)
        fun addConfidence(builder: FlatBufferBuilder, confidence: Float)
                = builder.add(1, confidence, 0.0f)
        fun endAnalysisGenre(builder: FlatBufferBuilder): Offset<AnalysisGenre> {
            val o: Offset<AnalysisGenre> = builder.endTable()
            return o
        }
    }
}
