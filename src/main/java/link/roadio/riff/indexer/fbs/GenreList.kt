/*
 * Reads and writes the root table of a buffer tagged with the "GNRE" identifier: an Int
 * generation, a required vector of Genre tables and a required vector of GenreIndex tables. A
 * reader calls asRoot, optionally after GenreListBufferHasIdentifier, then reads either vector by
 * position or finds an entry by id through binary search delegated to the element type's
 * lookupByKey. A writer builds both child vectors, then this table, then finishes the buffer with
 * finishGenreListBuffer or its size-prefixed form. endGenreList fails if either vector is missing.
 */
package link.roadio.riff.indexer.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

class GenreList: Table() {
    /**
     * Binds to the table at i as Genre.init does, zeroing every position for the empty buffer.
     */
    fun init(
        i: Int,
        buffer: ReadWriteBuffer,
    ): GenreList {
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

    val generation: Int
        get() {
            val o = this.offset(4)
            // Field 0 is at vtable offset 4 and reads 0 when absent.
            return if(o != 0) this.bb.getInt(o + this.bufferPos) else 0
        }

    fun genres(j: Int): Genre? = this.genres(
        Genre(),
        j,
    )

    fun genres(
        obj: Genre,
        j: Int,
    ): Genre? {
        // Element j is a 4-byte offset at vector start + 4j. j is not range-checked, so keep it
        // below genresLength.
        val o = this.offset(6)
        return if(o != 0) obj.init(
            this.indirect(
                this.vector(o) + j * 4
            ), this.bb
        ) else null
    }

    val genresLength: Int
        get() {
            val o = this.offset(6)
            return if(o != 0) this.vectorLength(o) else 0
        }

    /**
     * This binary search is correct only if the genres were stored sorted ascending by id;
     * createGenresVector keeps the caller's order and does not sort. Returns null when the vector
     * is absent or no id matches.
     */
    fun genresByKey(
        key: ULong,
    ): Genre? {
        val o = this.offset(6)
        return if(o != 0) Genre.lookupByKey(
            null,
            this.vector(o),
            key,
            this.bb
        ) else null
    }

    /**
     * Fills obj instead of allocating a new Genre, which suits repeated lookups.
     */
    fun genresByKey(
        obj: Genre,
        key: ULong,
    ): Genre? {
        val o = this.offset(6)
        return if(o != 0) Genre.lookupByKey(
            obj,
            this.vector(o),
            key,
            this.bb
        ) else null
    }

    fun indexes(j: Int): GenreIndex? = this.indexes(
        GenreIndex(),
        j,
    )

    fun indexes(
        obj: GenreIndex,
        j: Int,
    ): GenreIndex? {
        // Field 2 is at vtable offset 8 and is read the same way as genres.
        val o = this.offset(8)
        return if(o != 0) obj.init(
            this.indirect(
                this.vector(o) + j * 4
            ), this.bb
        ) else null
    }

    val indexesLength: Int
        get() {
            val o = this.offset(8)
            return if(o != 0) this.vectorLength(o) else 0
        }

    /**
     * Same sorted-by-id precondition as genresByKey, applied to the indexes vector.
     */
    fun indexesByKey(
        key: ULong,
    ): GenreIndex? {
        val o = this.offset(8)
        return if(o != 0) GenreIndex.lookupByKey(
            null,
            this.vector(o),
            key,
            this.bb
        ) else null
    }

    fun indexesByKey(
        obj: GenreIndex,
        key: ULong,
    ): GenreIndex? {
        val o = this.offset(8)
        return if(o != 0) GenreIndex.lookupByKey(
            obj,
            this.vector(o),
            key,
            this.bb
        ) else null
    }

    companion object {
        fun validateVersion() = 1

        fun asRoot(buffer: ReadWriteBuffer) = asRoot(
            buffer,
            GenreList()
        )

        /**
         * Reads the root offset stored at buffer.limit and adds limit to it to locate this table.
         */
        fun asRoot(
            buffer: ReadWriteBuffer,
            obj: GenreList,
        ): GenreList = obj.init(
            buffer.getInt(buffer.limit) + buffer.limit, buffer
        )

        /**
         * Checks for the same four-character identifier that finishGenreListBuffer writes.
         */
        fun GenreListBufferHasIdentifier(buffer: ReadWriteBuffer) = Table.hasIdentifier(
            buffer,
            "GNRE"
        )

        fun createGenreList(
            builder: FlatBufferBuilder,
            generation: Int,
            genresOffset: VectorOffset<Offset<Genre>>,
            indexesOffset: VectorOffset<Offset<GenreIndex>>,
        ): Offset<GenreList> {
            // All three fields are 4 bytes wide, so the order in which they are added does not
            // affect padding or slot numbers.
            builder.startTable(3)
            addIndexes(
                builder,
                indexesOffset,
            )
            addGenres(
                builder,
                genresOffset,
            )
            addGeneration(
                builder,
                generation,
            )
            return endGenreList(builder)
        }

        fun startGenreList(builder: FlatBufferBuilder) = builder.startTable(3)

        /**
         * A generation equal to the default 0 is not stored, and the getter still reads it back as
         * 0.
         */
        fun addGeneration(
            builder: FlatBufferBuilder,
            generation: Int,
        ) = builder.add(
            0, generation,
            0
        )

        fun addGenres(
            builder: FlatBufferBuilder,
            genres: VectorOffset<Offset<Genre>>,
        ) = builder.add(
            1, genres,
            0
        )

        fun createGenresVector(
            builder: FlatBufferBuilder,
            vector: OffsetArray<Genre>,
        ): VectorOffset<Offset<Genre>> {
            builder.startVector(
                4, vector.size, 4
            )
            // Pushed in reverse because the builder grows downward, so vector[0] reads back as
            // element 0. The caller's order is kept as given.
            for(i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        fun startGenresVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(
            4,
            numElems,
            4
        )

        fun addIndexes(
            builder: FlatBufferBuilder,
            indexes: VectorOffset<Offset<GenreIndex>>,
        ) = builder.add(
            2, indexes,
            0
        )

        fun createIndexesVector(
            builder: FlatBufferBuilder,
            vector: OffsetArray<GenreIndex>,
        ): VectorOffset<Offset<GenreIndex>> {
            builder.startVector(
                4, vector.size, 4
            )
            for(i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }

        fun startIndexesVector(
            builder: FlatBufferBuilder,
            numElems: Int,
        ) = builder.startVector(
            4,
            numElems,
            4
        )

        fun endGenreList(builder: FlatBufferBuilder): Offset<GenreList> {
            val o: Offset<GenreList> = builder.endTable()
            // Vtable offsets 6 and 8 are genres and indexes. Building without either fails here,
            // while generation may be left out.
            builder.required(o, 6, "genres")
            builder.required(o, 8, "indexes")
            return o
        }

        /**
         * Writes the root offset along with the "GNRE" identifier. Readers can use the buffer only
         * after this call.
         */
        fun finishGenreListBuffer(builder: FlatBufferBuilder, offset: Offset<GenreList>) = builder.finish(offset, "GNRE")

        /**
         * Same as finishGenreListBuffer, but also writes a 4-byte size ahead of the buffer
         * contents.
         */
        fun finishSizePrefixedGenreListBuffer(
            builder: FlatBufferBuilder,
            offset: Offset<GenreList>,
        ) = builder.finishSizePrefixed(offset,"GNRE")
    }
}
