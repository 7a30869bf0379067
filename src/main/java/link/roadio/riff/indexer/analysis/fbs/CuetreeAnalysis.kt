/*
 * Reads and writes a FlatBuffers table with the identifier MDRG that holds a database version
 * string, a generation number and a vector of AnalysisRecord tables. Readers call asRoot on a
 * finished buffer and then use the getters. Each getter looks up its field's slot in the vtable
 * and returns null, 0 or an empty length when the field was never written. Writers must build the
 * version string and the records vector first, because their offsets have to exist before the
 * table starts. They then call createCuetreeAnalysis, or start, add and end in that order, and
 * finally finish the buffer.
 */
package link.roadio.riff.indexer.analysis.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset

public class CuetreeAnalysis : Table() {

    public fun init(i: Int, buffer: ReadWriteBuffer): CuetreeAnalysis = reset(i, buffer)
    public val databaseVersion: String?
        get() {
            // Vtable slot 4 is field 0, and slots advance by two bytes per field, so generation
            // sits at 6 and records at 8.
            val o = offset(4)
            return if (o != 0) {
                string(o + bufferPos)
            } else {
                null
            }
        }
    /**
     * Exposes the raw string bytes without decoding them, with an element size of one byte.
     */
    public fun databaseVersionAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 4, 1)
    public val generation: Long
        get() {
            val o = offset(6)
            return if (o != 0) {
                bb.getLong(o + bufferPos)
            } else {
                0L
            }
        }
    public fun records(j: Int): AnalysisRecord? = records(AnalysisRecord(), j)
    /**
     * Passing an existing AnalysisRecord reuses it instead of allocating a new one. j must lie in
     * 0 until recordsLength, because the index is not checked against the vector length. Each
     * element is a 4-byte relative offset, which indirect follows to the record table.
     */
    public fun records(obj: AnalysisRecord, j: Int): AnalysisRecord? {
        val o = offset(8)
        return if (o != 0) {
            obj.init(indirect(vector(o) + j * 4), bb)
        } else {
            null
        }
    }
    public val recordsLength: Int
        get() {
            val o = offset(8)
            return if (o != 0) {
                vectorLength(o)
            } else {
                0
            }
        }

    public companion object {
        public fun validateVersion(): Int = 1
        public fun asRoot(buffer: ReadWriteBuffer): CuetreeAnalysis =
                asRoot(buffer, CuetreeAnalysis())
        public fun asRoot(buffer: ReadWriteBuffer, obj: CuetreeAnalysis): CuetreeAnalysis {
            // The root table offset is read at the buffer's limit.
            return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
        }
        public fun CuetreeAnalysisBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean =
                Table.hasIdentifier(buffer, "MDRG")
        public fun createCuetreeAnalysis(
                builder: FlatBufferBuilder,
                databaseVersionOffset: Offset<String>,
                generation: Long,
                recordsOffset: VectorOffset<AnalysisRecord>,
        ): Offset<CuetreeAnalysis> {
            builder.startTable(3)
            // Adding the 8-byte generation before the 4-byte offsets keeps alignment padding
            // small. A generation of 0 matches the default and is not stored.
            addGeneration(builder, generation)
            addRecords(builder, recordsOffset)
            addDatabaseVersion(builder, databaseVersionOffset)
            return endCuetreeAnalysis(builder)
        }
        public fun startCuetreeAnalysis(builder: FlatBufferBuilder) = builder.startTable(3)
        public fun addDatabaseVersion(builder: FlatBufferBuilder, databaseVersion: Offset<String>) = builder.add(0, databaseVersion, 0)
        public fun addGeneration(builder: FlatBufferBuilder, generation: Long) = builder.add(1, generation, 0L)
        public fun addRecords(builder: FlatBufferBuilder, records: VectorOffset<AnalysisRecord>) = builder.add(2, records, 0)
        public fun createRecordsVector(builder: FlatBufferBuilder, vector: OffsetArray<AnalysisRecord>): VectorOffset<AnalysisRecord> {
            builder.startVector(4, vector.size, 4)
            // The builder writes from back to front, so elements are added in reverse to leave
            // element 0 first in the buffer.
            for (i in vector.size - 1 downTo 0) {
                builder.add(vector[i])
            }
            return builder.endVector()
        }
        public fun startRecordsVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
        public fun endCuetreeAnalysis(builder: FlatBufferBuilder): Offset<CuetreeAnalysis> {
            val o: Offset<CuetreeAnalysis> = builder.endTable()
            // Fails when database_version was not added, so every finished table carries slot 4,
            // while generation and records stay optional.
            builder.required(o, 4, "database_version")
            return o
        }
        public fun finishCuetreeAnalysisBuffer(builder: FlatBufferBuilder, offset: Offset<CuetreeAnalysis>) =
                builder.finish(offset, "MDRG")
        public fun finishSizePrefixedCuetreeAnalysisBuffer(builder: FlatBufferBuilder, offset: Offset<CuetreeAnalysis>) =
                builder.finishSizePrefixed(offset, "MDRG")
    }
}
