/*
 * Reads and writes a FlatBuffers table that pairs a relation kind, stored as one unsigned byte,
 * with the Int index of the related genre. Readers position the object with asRoot or init.
 * Writers use createGenreRelation, or call the start, add and end functions in that order.
 * endGenreRelation checks nothing, so both fields are optional.
 */
package link.roadio.riff.indexer.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table

/** Relation from a genre to another genre. */
public class GenreRelation : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer) : GenreRelation = reset(i, buffer)
    public val kind : GenreRelationEnum
        get() {
            // The builder skips a value equal to its default. A BasedOn (0u) kind is therefore
            // absent from the buffer and comes back through this fallback with the same value.
            val fallback = GenreRelationEnum(0u)
            val o = offset(4)
            return if(o != 0) GenreRelationEnum(bb.getUByte(o + bufferPos))
            else fallback
        }
    /**
     * Index of the related genre.
     */
    public val genreIndex : Int
        get() {
            val o = offset(6)
            return if(o != 0) bb.getInt(o + bufferPos)
            else 0
        }
    public companion object {
        public fun validateVersion(): Int = 1
        public fun asRoot(buffer: ReadWriteBuffer): GenreRelation = asRoot(buffer, GenreRelation())
        public fun asRoot(buffer: ReadWriteBuffer, obj: GenreRelation): GenreRelation {
            return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
        }

        public fun createGenreRelation(builder: FlatBufferBuilder, kind: GenreRelationEnum, genreIndex: Int) : Offset<GenreRelation> {
            builder.startTable(2)
            // The 4-byte index is added before the 1-byte kind. The slot number passed to add, not
            // the call order, decides which getter finds each field.
            addGenreIndex(builder, genreIndex)
            addKind(builder, kind)
            return endGenreRelation(builder)
        }

        public fun startGenreRelation(builder: FlatBufferBuilder) = builder.startTable(2)
        public fun addKind(builder: FlatBufferBuilder, kind: GenreRelationEnum) = builder.add(0, kind.value, 0u)
        public fun addGenreIndex(builder: FlatBufferBuilder, genreIndex: Int) = builder.add(1, genreIndex, 0)
        public fun endGenreRelation(builder: FlatBufferBuilder) : Offset<GenreRelation> {
            val o: Offset<GenreRelation> = builder.endTable()
            return o
        }
    }
}
