/*
 * Reads and writes one queue-state record in a FlatBuffers buffer. Getters resolve each field in
 * place through the table's vtable, and the companion builds the table with a FlatBufferBuilder.
 * Writing goes child-first: the name string, both QueueRevision tables, the Checkpoint and the
 * bookmark vector must be built before createQueueState or startQueueState, and their returned
 * offsets are passed in. Reading starts at asRoot or init, which fix the table position every
 * getter offsets from; field index n lives in vtable slot 4 + 2n.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

public class QueueState : Table() {

    /**
     * The int stored at i is the signed distance back to the vtable, whose first short is its byte
     * size; offset() treats slots past that size as absent.
     */
    public fun init(i: Int, buffer: ReadWriteBuffer): QueueState {
        bb = buffer
        // With an empty buffer every position stays 0, so each getter falls back to null or its
        // default.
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
    /**
     * Because the default is null, a missing slot reads as null while a stored 0 still reads as 0.
     */
    public val id : ULong? 
        get() {
            val o = offset(4)
            return if(o != 0) {
                bb.getULong(o + bufferPos)
            } else {
              null
            }
        }
    public val creationId : ULong? 
        get() {
            val o = offset(6)
            return if(o != 0) {
                bb.getULong(o + bufferPos)
            } else {
              null
            }
        }
    /**
     * Here the default is 0, so an absent slot and a stored 0 both read as ContentKind(0u).
     */
    public val kind : link.roadio.riff.state.fbs.ContentKind
        get() {
            val o = offset(8)
            return if (o != 0) {
                link.roadio.riff.state.fbs.ContentKind(bb.getUByte(o + bufferPos))
            } else {
                link.roadio.riff.state.fbs.ContentKind(0u)
            }
        }
    public val name : String? 
        get() {
            val o = offset(10)
            return if (o != 0) {
                string(o + bufferPos)
            } else {
                null
            }
        }
    /**
     * Gives the name's raw bytes without decoding them; 10 is the slot and 1 the element width.
     */
    public fun nameAsBuffer(): ReadBuffer? = vectorAsBuffer(bb, 10, 1)
    public val titleId : ULong? 
        get() {
            val o = offset(12)
            return if(o != 0) {
                bb.getULong(o + bufferPos)
            } else {
              null
            }
        }
    /**
     * Each read allocates a new QueueRevision; the overload lets a caller reuse one.
     */
    public val definition : link.roadio.riff.state.fbs.QueueRevision? get() = definition(QueueRevision())
    public fun definition(obj: QueueRevision): QueueRevision? {
        val o = offset(14)
        return if (o != 0) {
            // indirect follows the relative offset stored in the field to the child table's
            // absolute position.
            obj.init(indirect(o + bufferPos), bb)
        } else {
            null
        }
    }
    public val execution : link.roadio.riff.state.fbs.QueueRevision? get() = execution(QueueRevision())
    public fun execution(obj: QueueRevision): QueueRevision? {
        val o = offset(16)
        return if (o != 0) {
            obj.init(indirect(o + bufferPos), bb)
        } else {
            null
        }
    }
    public val checkpoint : link.roadio.riff.state.fbs.Checkpoint? get() = checkpoint(Checkpoint())
    public fun checkpoint(obj: Checkpoint): Checkpoint? {
        val o = offset(18)
        return if (o != 0) {
            obj.init(indirect(o + bufferPos), bb)
        } else {
            null
        }
    }
    public fun bookmarks(j: Int) : link.roadio.riff.state.fbs.Bookmark? = bookmarks(Bookmark(), j)
    /**
     * Elements are 4-byte offsets from vector(o), so j = 2 reads the offset 8 bytes in and
     * indirect resolves it to a Bookmark. j is not range-checked and must stay below
     * bookmarksLength.
     */
    public fun bookmarks(obj: Bookmark, j: Int): Bookmark? {
        val o = offset(20)
        return if (o != 0) {
            obj.init(indirect(vector(o) + j * 4), bb)
        } else {
            null
        }
    }
    public val bookmarksLength : Int
        get() {
            val o = offset(20)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }
    public companion object {
        public fun createQueueState(
            builder: FlatBufferBuilder, 
            id: ULong?, 
            creationId: ULong?, 
            kind: link.roadio.riff.state.fbs.ContentKind, 
            nameOffset: Offset<String>, 
            titleId: ULong?, 
            definitionOffset: Offset<QueueRevision>, 
            executionOffset: Offset<QueueRevision>, 
            checkpointOffset: Offset<Checkpoint>, 
            bookmarksOffset: VectorOffset<Offset<Bookmark>>
        ) : Offset<QueueState> {
            builder.startTable(9)
            // Adding the 8-byte ids first, then the 4-byte offsets, then the 1-byte kind, keeps
            // alignment padding small. The field indexes come from the add methods, not from the
            // order of these calls.
            if (titleId != null) {
              addTitleId(builder, titleId)
            }
            if (creationId != null) {
              addCreationId(builder, creationId)
            }
            if (id != null) {
              addId(builder, id)
            }
            addBookmarks(builder, bookmarksOffset)
            addCheckpoint(builder, checkpointOffset)
            addExecution(builder, executionOffset)
            addDefinition(builder, definitionOffset)
            addName(builder, nameOffset)
            addKind(builder, kind)
            return endQueueState(builder)
        }
        public fun startQueueState(builder: FlatBufferBuilder) = builder.startTable(9)
        /**
         * A null default makes the builder write any value given, even 0.
         */
        public fun addId(builder: FlatBufferBuilder, id: ULong)
          = builder.add(0, id, null)
        public fun addCreationId(builder: FlatBufferBuilder, creationId: ULong)
          = builder.add(1, creationId, null)
        public fun addKind(builder: FlatBufferBuilder, kind: link.roadio.riff.state.fbs.ContentKind)
          = builder.add(2, kind.value, 0u)
        public fun addName(builder: FlatBufferBuilder, name: Offset<String>)
          = builder.add(3, name, 0)
        public fun addTitleId(builder: FlatBufferBuilder, titleId: ULong)
          = builder.add(4, titleId, null)
        public fun addDefinition(builder: FlatBufferBuilder, definition: Offset<QueueRevision>)
          = builder.add(5, definition, 0)
        public fun addExecution(builder: FlatBufferBuilder, execution: Offset<QueueRevision>)
          = builder.add(6, execution, 0)
        public fun addCheckpoint(builder: FlatBufferBuilder, checkpoint: Offset<Checkpoint>)
          = builder.add(7, checkpoint, 0)
        public fun addBookmarks(builder: FlatBufferBuilder, bookmarks: VectorOffset<Offset<Bookmark>>)
          = builder.add(8, bookmarks, 0)
        /**
         * The builder writes back to front, so adding from the last entry puts element 0 first.
         * Each entry must be an offset the builder already returned.
         */
        public fun createBookmarksVector(builder: FlatBufferBuilder, vector: IntArray) : VectorOffset<Offset<Bookmark>> {
          builder.startVector(4, vector.size, 4)
          for (i in vector.size - 1 downTo 0) {
            builder.add(Offset<Bookmark>(vector[i]))
          }
          return builder.endVector()
        }
        public fun startBookmarksVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
        public fun endQueueState(builder: FlatBufferBuilder) : Offset<QueueState> {
          val o: Offset<QueueState> = builder.endTable()
          // Slots 14 to 20 are definition, execution, checkpoint and bookmarks, and the build
          // fails if any is absent. This includes a 0 offset, which add skips as equal to its
          // default unless defaults are forced.
          builder.required(o, 14, "definition")
          builder.required(o, 16, "execution")
          builder.required(o, 18, "checkpoint")
          builder.required(o, 20, "bookmarks")
          return o
        }
        public fun asRoot(buffer: ReadWriteBuffer) : link.roadio.riff.state.fbs.QueueState =
            asRoot(buffer, link.roadio.riff.state.fbs.QueueState())
        /**
         * Reads the 32-bit root offset stored at buffer.limit and adds limit to get the root table
         * position.
         */
        public fun asRoot(buffer: ReadWriteBuffer, obj: link.roadio.riff.state.fbs.QueueState) : link.roadio.riff.state.fbs.QueueState
            = obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
            
        public fun validateVersion() = 1
    }
}
