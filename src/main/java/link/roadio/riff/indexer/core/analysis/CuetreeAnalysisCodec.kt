/*
 * Serializes an AnalysisSnapshot to a FlatBuffers byte array and reads it back. encode validates
 * the snapshot, builds each record's children and then its table, and finishes the buffer with the
 * file identifier and version string that read checks. read returns a snapshot whose records list
 * decodes entries lazily from the buffer. decode copies those entries into a plain list, so the
 * result no longer depends on the byte array. The order of AnalysisState and AnalysisGainSource
 * entries is part of the stored format, because both travel as ordinals.
 */
package link.roadio.riff.indexer.core.analysis

import com.google.flatbuffers.kotlin.ArrayReadWriteBuffer
import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.OffsetArray
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import kotlin.collections.AbstractList
import link.roadio.cuetree.MediaId
import link.roadio.riff.indexer.analysis.fbs.AnalysisGainSource as FbsAnalysisGainSource
import link.roadio.riff.indexer.analysis.fbs.AnalysisMediaId
import link.roadio.riff.indexer.analysis.fbs.AnalysisRecord as FbsAnalysisRecord
import link.roadio.riff.indexer.analysis.fbs.AnalysisState as FbsAnalysisState
import link.roadio.riff.indexer.analysis.fbs.CuetreeAnalysis

object CuetreeAnalysisCodec {
    /**
     * Written into every buffer; read rejects any buffer whose version string differs from this
     * exact value.
     */
    const val VERSION = "MDRG-DB-V6"
    const val SEMANTIC_VERSION = 6
    const val SCHEMA_VERSION = 4

    fun encode(snapshot: AnalysisSnapshot): ByteArray {
        val validated = snapshot.validate()
        val builder = FlatBufferBuilder()
        // Writes fields even when they equal the schema default, so zero gains and confidences are
        // stored explicitly rather than left out.
        builder.forceDefaults(true)
        // FlatBuffers needs strings and vectors built before the table that refers to them, so
        // each record's genres and strings come before its record table.
        val recordOffsets = IntArray(validated.records.size) { i ->
            val r = validated.records[i]
            val mediaId = AnalysisMediaId.createAnalysisMediaId(builder, r.mediaId.hi, r.mediaId.lo)
            val genresOffset = FbsAnalysisRecord.createGenresVector(
                builder,
                IntArray(r.genres.size) { j ->
                    link.roadio.riff.indexer.analysis.fbs.AnalysisGenre
                        .createAnalysisGenre(builder, r.genres[j].genreId, r.genres[j].confidence).value
                },
            )
            // A null revision is written as an empty string, and read turns an empty string back
            // into null, so null survives the round trip but an empty string does not.
            val modelOffset = builder.createString(r.modelRevision.orEmpty())
            val gainRevisionOffset = builder.createString(r.gainRevision.orEmpty())
            FbsAnalysisRecord.createAnalysisRecord(
                builder,
                mediaId,
                FbsAnalysisState(r.gainState.ordinal.toUByte()),
                FbsAnalysisGainSource(r.gainSource.ordinal.toUByte()),
                r.trackGainQ8,
                r.trackPeak,
                r.albumGainQ8,
                r.albumPeak,
                FbsAnalysisGainSource(r.albumSource.ordinal.toUByte()),
                FbsAnalysisState(r.aiState.ordinal.toUByte()),
                r.pte,
                r.pteConfidence,
                r.arousal,
                r.arousalConfidence,
                r.valence,
                r.valenceConfidence,
                genresOffset,
                modelOffset,
                gainRevisionOffset,
                r.decoderHint,
            ).value
        }
        val recordsOffset = OffsetArray<FbsAnalysisRecord>(recordOffsets)
        val snapshotOffset = CuetreeAnalysis.createCuetreeAnalysis(
            builder,
            builder.createString(VERSION),
            validated.generation,
            CuetreeAnalysis.createRecordsVector(builder, recordsOffset),
        )
        // Writes the file identifier that read verifies before it touches the root table.
        CuetreeAnalysis.finishCuetreeAnalysisBuffer(builder, snapshotOffset)
        return builder.sizedByteArray()
    }

    fun decode(bytes: ByteArray): AnalysisSnapshot {
        // Materialize the lazy records so the snapshot no longer reads from the buffer
        val snapshot = read(ArrayReadWriteBuffer(bytes))
        return snapshot.copy(records = snapshot.records.toList())
    }

    /**
     * The returned records read from the buffer on every access, so the buffer must stay unchanged
     * for as long as the snapshot is used.
     */
    fun read(buffer: ReadWriteBuffer): AnalysisSnapshot {
        // Rejects buffers under 12 bytes before the identifier check reads the header.
        require(buffer.capacity >= 12)
        require(CuetreeAnalysis.CuetreeAnalysisBufferHasIdentifier(buffer))
        val analysis = CuetreeAnalysis.asRoot(buffer)
        require(analysis.databaseVersion == VERSION)

        return AnalysisSnapshot(
            generation = analysis.generation,
            records = object : AbstractList<AnalysisRecord>() {
                // The record count is read once when the list is created and is capped at one
                // million; a larger or negative count fails with IllegalArgumentException.
                override val size: Int = analysis.recordsLength.also { require(it >= 0 && it < 1_000_001) }

                // Each call decodes a new AnalysisRecord from the buffer, so repeated access
                // repeats the work and returns equal but distinct objects.
                override fun get(index: Int): AnalysisRecord {
                    require(index in 0 until size)
                    val record = requireNotNull(analysis.records(index))
                    val mediaId = requireNotNull(record.mediaId)
                    return AnalysisRecord(
                        mediaId = MediaId(mediaId.hi, mediaId.lo),
                        gainState = AnalysisState.entries[record.gainState.value.toInt()],
                        gainSource = AnalysisGainSource.entries[record.gainSource.value.toInt()],
                        trackGainQ8 = record.trackGainQ8,
                        trackPeak = record.trackPeak,
                        albumGainQ8 = record.albumGainQ8,
                        albumPeak = record.albumPeak,
                        albumSource = AnalysisGainSource.entries[record.albumSource.value.toInt()],
                        aiState = AnalysisState.entries[record.aiState.value.toInt()],
                        pte = record.pte,
                        pteConfidence = record.pteConfidence,
                        arousal = record.arousal,
                        arousalConfidence = record.arousalConfidence,
                        valence = record.valence,
                        valenceConfidence = record.valenceConfidence,
                        genres = List(record.genresLength) {
                            requireNotNull(record.genres(it)).let { genre -> AnalysisGenre(genre.genreId, genre.confidence) }
                        },
                        modelRevision = record.modelRevision?.takeIf { it.isNotEmpty() },
                        gainRevision = record.gainRevision?.takeIf { it.isNotEmpty() },
                        decoderHint = record.decoderHint,
                    )
                }
            },
        ).validate()
    }
}
