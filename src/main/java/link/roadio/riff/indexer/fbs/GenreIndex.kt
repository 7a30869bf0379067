/*
 * Reads and writes a two-field FlatBuffers table that pairs a ULong id with an Int genreIndex.
 * init binds an instance to a position in a buffer, and the getters read each vtable slot, with 0
 * as the default. The companion builds a table through createGenreIndex, or through
 * startGenreIndex, the add methods and endGenreIndex. lookupByKey and keysCompare order entries by
 * id, so a vector of these tables sorted by id can be searched by key.
 */
package link.roadio.riff.indexer.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer
import com.google.flatbuffers.kotlin.toOffset

class GenreIndex: Table() {
    /**
     * Binds to the table exactly as Genre.init does: the vtable is found from the signed int at
     * the table start, and everything is zeroed for the empty buffer.
     */
    fun init(
        i: Int,
        buffer: ReadWriteBuffer,
    ): GenreIndex {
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
            val o = this.offset(4)
            // Field 0 is at vtable offset 4. An absent id and a stored 0 read the same.
            return if(o != 0) this.bb.getULong(o + this.bufferPos) else 0u.toULong()
        }

    val genreIndex: Int
        get() {
            val o = this.offset(6)
            // Field 1 is at vtable offset 6. addGenreIndex passes 0 as the default, so a
            // genreIndex of 0 is not stored and reads back through this fallback.
            return if(o != 0) this.bb.getInt(o + this.bufferPos) else 0
        }

    companion object {
        fun validateVersion() = 1

        fun asRoot(buffer: ReadWriteBuffer) = asRoot(
            buffer,
            GenreIndex()
        )

        fun asRoot(
            buffer: ReadWriteBuffer,
            obj: GenreIndex,
        ): GenreIndex = obj.init(
            buffer.getInt(buffer.limit) + buffer.limit, buffer
        )

        fun createGenreIndex(
            builder: FlatBufferBuilder,
            id: ULong,
            genreIndex: Int,
        ): Offset<GenreIndex> {
            // The 8-byte id is added before the 4-byte genreIndex, which keeps alignment padding
            // down.
            builder.startTable(2)
            addId(
                builder,
                id,
            )
            addGenreIndex(
                builder,
                genreIndex,
            )
            return endGenreIndex(builder)
        }

        fun startGenreIndex(builder: FlatBufferBuilder) = builder.startTable(2)

        // The key field is always written, even when it holds the default value.
        fun addId(
            builder: FlatBufferBuilder,
            id: ULong,
        ) {
            builder.add(id)
            builder.slot(0)
        }

        fun addGenreIndex(
            builder: FlatBufferBuilder,
            genreIndex: Int,
        ) = builder.add(
            1, genreIndex,
            0
        )

        fun endGenreIndex(builder: FlatBufferBuilder): Offset<GenreIndex> {
            // Neither field is required, so the offset from endTable is returned unchecked.
            val o: Offset<GenreIndex> = builder.endTable()

            return o
        }

        // Binary search over a vector of tables sorted by their id key.
        fun lookupByKey(
            obj: GenreIndex?,
            vectorLocation: Int,
            key: ULong,
            bb: ReadWriteBuffer,
        ): GenreIndex? {
            // Same search as in Genre: the count comes from the int before the data, and the
            // vector must be sorted ascending by id. With 3 entries and a key greater than entry
            // 1, middle is 1, then start becomes 2 and span 1, so entry 2 is tested last.
            var span = bb.getInt(vectorLocation - 4)
            var start = 0
            while(span != 0) {
                var middle = span / 2
                val tableOffset = Table.indirect(
                    vectorLocation + 4 * (start + middle),
                    bb
                )
                val comp = bb.getULong(Table.offset(
                    4,
                    (bb.capacity - tableOffset).toOffset<GenreIndex>(),
                    bb
                )).compareTo(key)
                // When obj is non-null it is reused for the match rather than allocating a new
                // instance.
                when {
                    comp > 0  -> span = middle
                    comp < 0  -> {
                        middle++
                        start += middle
                        span -= middle
                    }
                    else      -> return (obj ?: GenreIndex()).init(
                        tableOffset,
                        bb
                    )
                }
            }
            // An empty vector or an id that is not present gives null.
            return null
        }
    }

    override fun keysCompare(
        o1: Offset<*>,
        o2: Offset<*>,
        buffer: ReadWriteBuffer,
    ): Int {
        // Compares the two ids as unsigned values, matching the order lookupByKey relies on.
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
