/*
 * Reads and writes a FlatBuffers table holding a ULong id, an optional vector of GenreRelation
 * tables and a required vector of GenreName tables. Reading goes through init, which binds a
 * reusable instance to a buffer position and its vtable; each getter then looks up its field's
 * vtable slot and returns a default when the field is absent. To write one, build the child
 * vectors first, then call createGenre, or startGenre, the add methods and endGenre in that order,
 * because a vector cannot be built while a table is open. lookupByKey and keysCompare both order
 * tables by id.
 */
package link.roadio.riff.indexer.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer
import com.google.flatbuffers.kotlin.toOffset

class Genre: Table() {
    /**
     * The table's first int is a signed distance back to its vtable, and the vtable's first short
     * is its byte size; offset() uses that size to tell whether a field slot exists. For the empty
     * buffer all positions stay zero.
     */
    fun init(
        i: Int,
        buffer: ReadWriteBuffer,
    ): Genre {
        bb = buffer
        if(bb != emptyBuffer) {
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

    val id: ULong
        get() {
            // Vtable offsets are 4 + 2 × field index, so 4 is field 0. offset returns 0 for an
            // unwritten field, so an absent id and a stored 0 read the same.
            val o = this.offset(4)
            return if(o != 0) this.bb.getULong(o + this.bufferPos) else 0u.toULong()
        }

    fun related(j: Int): GenreRelation? = this.related(
        GenreRelation(),
        j,
    )

    fun related(
        obj: GenreRelation,
        j: Int,
    ): GenreRelation? {
        // Each element is a 4-byte offset, so element j sits at vector start + 4j, and indirect
        // follows it to the table. j is not range-checked, so keep it below relatedLength. Returns
        // null when the vector was never written.
        val o = this.offset(6)
        return if(o != 0) obj.init(
            this.indirect(
                this.vector(o) + j * 4
            ), this.bb
        ) else null
    }

    val relatedLength: Int
        get() {
            val o = this.offset(6)
            // A missing vector counts as length 0, so loops over relatedLength need no null check.
            return if(o != 0) this.vectorLength(o) else 0
        }

    fun names(j: Int): GenreName? = this.names(
        GenreName(),
        j,
    )

    fun names(
        obj: GenreName,
        j: Int,
    ): GenreName? {
        // Slot 8 is field 2, which endGenre requires. Elements are read the same way as in
        // related.
        val o = this.offset(8)
        return if(o != 0) obj.init(
            this.indirect(
                this.vector(o) + j * 4
            ), this.bb
        ) else null
    }

    val namesLength: Int
        get() {
            val o = this.offset(8)
            return if(o != 0) this.vectorLength(o) else 0
        }

    companion object {
        fun validateVersion() = 1

        fun asRoot(buffer: ReadWriteBuffer) = asRoot(
            buffer,
            Genre()
        )

        /**
         * Reads the root offset stored at buffer.limit and adds limit to it to reach the root
         * table.
         */
        fun asRoot(
            buffer: ReadWriteBuffer,
            obj: Genre,
        ): Genre = obj.init(
            buffer.getInt(buffer.limit) + buffer.limit, buffer
        )

        fun createGenre(
            builder: FlatBufferBuilder,
            id: ULong,
            relatedOffset: VectorOffset<Offset<GenreRelation>>,
            namesOffset: VectorOffset<Offset<GenreName>>,
        ): Offset<Genre> {
            // The 8-byte id is added before the two 4-byte offsets, which keeps alignment padding
            // down. The order in which fields are added does not change their slot numbers.
            builder.startTable(3)
            addId(
                builder,
                id,
            )
            addNames(
                builder,
                namesOffset,
            )
            addRelated(
                builder,
                relatedOffset,
            )
            return endGenre(builder)
        }

        fun startGenre(builder: FlatBufferBuilder) = builder.startTable(3)

        // The key field is always written, even when it holds the default value.
        fun addId(
            builder: FlatBufferBuilder,
            id: ULong,
        ) {
            builder.add(id)
            builder.slot(0)
        }

        fun addRelated(
            builder: FlatBufferBuilder,
            related: VectorOffset<Offset<GenreRelation>>,
        ) = builder.add(
            1, related,
            0
        )

        fun createRelatedVector(
            builder: FlatBufferBuilder,
            vector: OffsetArray<GenreRelation>,
        ): VectorOffset<Offset<GenreRelation>> {
            builder.startVector(
                4, vector.size, 4
            )
            // The builder writes back to front, so elements are pushed last-first; that way
            // vector[0] reads back as element 0.
            for(i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        /**
         * Opens a vector with element size 4 and alignment 4 for pushing numElems offsets by hand.
         * The caller pushes them in reverse and then calls endVector.
         */
        fun startRelatedVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(
            4,
            numElems,
            4
        )

        fun addNames(
            builder: FlatBufferBuilder,
            names: VectorOffset<Offset<GenreName>>,
        ) = builder.add(
            2, names,
            0
        )

        fun createNamesVector(
            builder: FlatBufferBuilder,
            vector: OffsetArray<GenreName>,
        ): VectorOffset<Offset<GenreName>> {
            builder.startVector(
                4, vector.size, 4
            )
            for(i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        fun startNamesVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(
            4,
            numElems,
            4
        )

        fun endGenre(builder: FlatBufferBuilder): Offset<Genre> {
            val o: Offset<Genre> = builder.endTable()
            // Vtable offset 8 is names. The builder fails here if addNames was not called between
            // startGenre and endGenre.
            builder.required(
                o,
                8,
                "names"
            )
            return o
        }

        // Binary search over a vector of tables sorted by their id key.
        fun lookupByKey(
            obj: Genre?,
            vectorLocation: Int,
            key: ULong,
            bb: ReadWriteBuffer,
        ): Genre? {
            // The int just before the vector data is its element count. [start, start+span) is the
            // range that can still hold the key, so the vector must be sorted ascending by id.
            // Example: with 5 entries and a key greater than entry 2, middle is 2, then start
            // becomes 3 and span 2, and entry 4 is tested next.
            var span = bb.getInt(vectorLocation - 4)
            var start = 0
            while(span != 0) {
                var middle = span / 2
                val tableOffset = Table.indirect(
                    vectorLocation + 4 * (start + middle),
                    bb
                )
                // Table.offset takes a capacity-relative offset, so the absolute table position is
                // converted before field slot 4 is read.
                val comp = bb.getULong(Table.offset(
                    4,
                    (bb.capacity - tableOffset).toOffset<Genre>(),
                    bb
                )).compareTo(key)
                when {
                    // The middle entry is greater, so only [start, start+middle) is kept.
                    comp > 0  -> span = middle
                    comp < 0  -> {
                        // The middle entry is smaller, so it and everything before it are dropped.
                        middle++
                        start += middle
                        span -= middle
                    }
                    else      -> return (obj ?: Genre()).init(
                        tableOffset,
                        bb
                    )
                }
            }
            // Reached when the range empties, including for an empty vector. With duplicate ids,
            // whichever match is hit first is returned.
            return null
        }
    }

    override fun keysCompare(
        o1: Offset<*>,
        o2: Offset<*>,
        buffer: ReadWriteBuffer,
    ): Int {
        // Compares the two tables' ids as unsigned values, the same ascending order that
        // lookupByKey assumes.
        val first = buffer.getULong(Table.offset(
            4, o1,
            buffer
        ))
        val second = buffer.getULong(Table.offset(
            4, o2,
            buffer
        ))

        return first.compareTo(second)
    }
}
