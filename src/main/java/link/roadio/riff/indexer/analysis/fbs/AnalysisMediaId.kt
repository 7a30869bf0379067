/*
 * Reads and writes a FlatBuffers table holding a media id split into a required hi half and an
 * optional lo half. asRoot finds the root table, and init points the reader at its vtable before
 * any getter runs. hi reads as 0L when absent. lo reads as null when absent, so an unset lo can be
 * told apart from a stored zero. Writing goes through createAnalysisMediaId or the start, add and
 * end helpers in that order.
 */
package link.roadio.riff.indexer.analysis.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
class AnalysisMediaId : Table() {

    fun init(i: Int, buffer: ReadWriteBuffer): AnalysisMediaId {
        bb = buffer
        // Locate the vtable of the table at position i; an empty buffer leaves the table unset.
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
    val hi: Long get() {
        val o = offset(4)
        return if (o != 0) bb.getLong(o + bufferPos) else 0L
    }
    /**
     * Returns null rather than 0 when slot 6 is missing from the vtable or was not written.
     */
    val lo: Long? get() {
        val o = offset(6)
        return if (o != 0) {
            bb.getLong(o + bufferPos)
        } else null
    }
    companion object {
        fun validateVersion(): Int = 1
        fun asRoot(buffer: ReadWriteBuffer): AnalysisMediaId = asRoot(buffer,
            AnalysisMediaId())
        fun asRoot(buffer: ReadWriteBuffer, obj: AnalysisMediaId): AnalysisMediaId {
            // The root table offset is stored at the buffer's limit.
            return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
        }
        fun createAnalysisMediaId(builder: FlatBufferBuilder, hi: Long, lo: Long?): Offset<AnalysisMediaId> {
            builder.startTable(2)
            // lo is added only when non-null, so a null argument leaves its slot empty and the
            // reader later returns null.
            lo?.let { addLo(builder, it) }
            addHi(builder, hi)
            return endAnalysisMediaId(builder)
        }
        fun startAnalysisMediaId(builder: FlatBufferBuilder) = builder.startTable(2)
        fun addHi(builder: FlatBufferBuilder, hi: Long) = builder.add(0, hi, 0L)
        /**
         * With a null default, lo never equals it, so even 0L is written and reads back as 0
         * rather than null.
         */
        fun addLo(builder: FlatBufferBuilder, lo: Long) = builder.add(1, lo, null)
        fun endAnalysisMediaId(builder: FlatBufferBuilder): Offset<AnalysisMediaId> {
            val o: Offset<AnalysisMediaId> = builder.endTable()
            return o
        }
    }
}
