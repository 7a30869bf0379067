/*
 * Reads and writes one FlatBuffers table of per-track analysis results: gain state and values, AI
 * state with pte, arousal and valence scores, a genre vector, two revision strings and a decoder
 * hint. A reader binds an instance to a table position through asRoot or init. Each getter then
 * looks up its field through the table's vtable and falls back to null or a zero enum when the
 * field is missing. A writer builds the media id, the genre vector and the strings first, then
 * calls createAnalysisRecord, or startAnalysisRecord, the add methods and endAnalysisRecord in
 * that order.
 */
package link.roadio.riff.indexer.analysis.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

@Suppress("unused")
class AnalysisRecord(): Table()  {
  /**
   * Binds this reusable view to the table at position i and returns it, so one instance can be
   * pointed at many records without allocating.
   */
  fun init(i: Int, buffer: ReadWriteBuffer): AnalysisRecord {
    bb = buffer
    if (bb != emptyBuffer) {
      bufferPos = i
      // The int at the table start is the signed distance back to its vtable, e.g. a table at 100
      // holding 12 has its vtable at 88; the vtable's first short is its byte size.
      vtableStart = bufferPos - bb.getInt(bufferPos)
      vtableSize = bb.getShort(vtableStart).toInt()
    } else {
      // With vtableSize 0 every offset() lookup falls outside the vtable and returns 0, so all
      // getters report their field as absent.
      bufferPos = 0
      vtableStart = 0
      vtableSize = 0
    }
    return this
  }

  /**
   * Allocates a new AnalysisMediaId on every read; call mediaId(obj) to reuse one object in a
   * loop.
   */
  val mediaId: AnalysisMediaId?
    get() = mediaId(AnalysisMediaId())

  fun mediaId(obj: AnalysisMediaId): AnalysisMediaId? {
    // Vtable slots start at 4 and step by 2 per field id, so media_id (id 0) sits at 4 and
    // decoder_hint (id 18) at 40; offset returns 0 when the field was not written.
    val o = offset(4)
    return if (o != 0) {
      // The field holds a relative offset to the child table, which indirect turns into an
      // absolute position.
      obj.init(indirect(o + bufferPos), bb)
    } else {
      null
    }
  }

  val gainState: AnalysisState
      get() {
          val o = offset(6)
          // A missing enum field reads as value 0, which AnalysisState defines as Pending; because
          // the add method skips a value equal to its 0u default, an explicit Pending and a
          // missing field read the same.
          return if (o != 0) link.roadio.riff.indexer.analysis.fbs.AnalysisState(
                bb.getUByte(o + bufferPos)) else link.roadio.riff.indexer.analysis.fbs.AnalysisState(
                0u)
          }

  val gainSource: AnalysisGainSource
      get() {
          val o = offset(8)
          return if (o != 0) link.roadio.riff.indexer.analysis.fbs.AnalysisGainSource(
                bb.getUByte(o + bufferPos)) else link.roadio.riff.indexer.analysis.fbs.AnalysisGainSource(
                0u)
          }

  val trackGainQ8: Short?
      get() {
          val o = offset(10)
          // Optional scalars have no default, so a missing field reads as null rather than 0,
          // which keeps an unset gain apart from a real zero.
          return if(o != 0) bb.getShort(o + bufferPos) else null
          }

  val trackPeak: Float?
      get() {
          val o = offset(12)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val albumGainQ8: Short?
      get() {
          val o = offset(14)
          return if(o != 0) bb.getShort(o + bufferPos) else null
          }

  val albumPeak: Float?
      get() {
          val o = offset(16)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val albumSource: AnalysisGainSource
      get() {
          val o = offset(18)
          return if (o != 0) link.roadio.riff.indexer.analysis.fbs.AnalysisGainSource(
                bb.getUByte(o + bufferPos)) else link.roadio.riff.indexer.analysis.fbs.AnalysisGainSource(
                0u)
          }

  val aiState: AnalysisState
      get() {
          val o = offset(20)
          return if (o != 0) link.roadio.riff.indexer.analysis.fbs.AnalysisState(
                bb.getUByte(o + bufferPos)) else link.roadio.riff.indexer.analysis.fbs.AnalysisState(
                0u)
          }

  val pte: Float?
      get() {
          val o = offset(22)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val pteConfidence: Float?
      get() {
          val o = offset(24)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val arousal: Float?
      get() {
          val o = offset(26)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val arousalConfidence: Float?
      get() {
          val o = offset(28)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val valence: Float?
      get() {
          val o = offset(30)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  val valenceConfidence: Float?
      get() {
          val o = offset(32)
          return if(o != 0) bb.getFloat(o + bufferPos) else null
          }

  fun genres(j: Int): AnalysisGenre? = genres(AnalysisGenre(), j)

  /**
   * Callers must keep j in 0 until genresLength, as nothing here checks the bound; each element is
   * a 4-byte offset, so element j sits at vector(o) + j * 4 and indirect follows it to the genre
   * table.
   */
  fun genres(obj: AnalysisGenre, j: Int): AnalysisGenre? {
    val o = offset(34)
    return if (o != 0) {
      obj.init(indirect(vector(o) + j * 4), bb)
    } else {
      null
    }
  }

  val genresLength: Int
      get() {
          val o = offset(34)
          // A missing genres vector reports length 0, so a loop over 0 until genresLength runs
          // zero times instead of failing.
          return if (o != 0) vectorLength(o) else 0
          }

  val modelRevision: String?
      get() {
          val o = offset(36)
          return if(o != 0) string(o + bufferPos) else null
          }

  /**
   * Returns the string's raw bytes without decoding them, with element size 1; slot 36 must stay
   * the same as the getter above.
   */
  fun modelRevisionAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 36, 1)

  val gainRevision: String?
      get() {
          val o = offset(38)
          return if(o != 0) string(o + bufferPos) else null
          }

  fun gainRevisionAsBuffer(): ReadBuffer = vectorAsBuffer(bb, 38, 1)

  val decoderHint: Long?
      get() {
          val o = offset(40)
          return if(o != 0) bb.getLong(o + bufferPos) else null
          }

  companion object {

    fun validateVersion() = 1
    fun asRoot(buffer: ReadWriteBuffer): AnalysisRecord = asRoot(buffer, AnalysisRecord())
    fun asRoot(buffer: ReadWriteBuffer, obj: AnalysisRecord): AnalysisRecord {
      // Reads a relative int at buffer.limit and adds limit to find the root table, then binds obj
      // to it.
      return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
    }
    /**
     * The media id, genre vector and strings must already be built and passed in as offsets,
     * because no other object can be created while this table is open.
     */
    fun createAnalysisRecord(
      builder: FlatBufferBuilder,
      mediaIdOffset: Offset<AnalysisMediaId>,
      gainState: AnalysisState,
      gainSource: AnalysisGainSource,
      trackGainQ8: Short?,
      trackPeak: Float?,
      albumGainQ8: Short?,
      albumPeak: Float?,
      albumSource: AnalysisGainSource,
      aiState: AnalysisState,
      pte: Float?,
      pteConfidence: Float?,
      arousal: Float?,
      arousalConfidence: Float?,
      valence: Float?,
      valenceConfidence: Float?,
      genresOffset: VectorOffset<Offset<AnalysisGenre>>,
      modelRevisionOffset: Offset<String>,
      gainRevisionOffset: Offset<String>,
      decoderHint: Long?,
    ): Offset<AnalysisRecord> {
      // 19 is the number of field slots, ids 0 to 18.
      builder.startTable(19)
      // Fields go in by falling size, the 8-byte long first, then 4-byte offsets and floats, then
      // shorts, then bytes, so the builder adds little alignment padding; null optional scalars
      // are left out.
      if (decoderHint != null) addDecoderHint(builder, decoderHint)
      addGainRevision(builder, gainRevisionOffset)
      addModelRevision(builder, modelRevisionOffset)
      addGenres(builder, genresOffset)
      if (valenceConfidence != null) addValenceConfidence(builder, valenceConfidence)
      if (valence != null) addValence(builder, valence)
      if (arousalConfidence != null) addArousalConfidence(builder, arousalConfidence)
      if (arousal != null) addArousal(builder, arousal)
      if (pteConfidence != null) addPteConfidence(builder, pteConfidence)
      if (pte != null) addPte(builder, pte)
      if (albumPeak != null) addAlbumPeak(builder, albumPeak)
      if (trackPeak != null) addTrackPeak(builder, trackPeak)
      addMediaId(builder, mediaIdOffset)
      if (albumGainQ8 != null) addAlbumGainQ8(builder, albumGainQ8)
      if (trackGainQ8 != null) addTrackGainQ8(builder, trackGainQ8)
      addAiState(builder, aiState)
      addAlbumSource(builder, albumSource)
      addGainSource(builder, gainSource)
      addGainState(builder, gainState)
      return endAnalysisRecord(builder)
    }

    fun startAnalysisRecord(builder: FlatBufferBuilder) = builder.startTable(19)
    fun addMediaId(builder: FlatBufferBuilder, mediaId: Offset<AnalysisMediaId>) = builder.add(0, mediaId, 0)
    /**
     * With 0u as the default the builder skips the byte when the state is Pending, and the reader
     * restores the same 0 value.
     */
    fun addGainState(builder: FlatBufferBuilder, gainState: AnalysisState) = builder.add(1, gainState.value, 0u)
    fun addGainSource(builder: FlatBufferBuilder, gainSource: AnalysisGainSource) = builder.add(2, gainSource.value, 0u)
    /**
     * A null default means the value is written whenever this is called, even when it is 0, so
     * reading it back gives a non-null result.
     */
    fun addTrackGainQ8(builder: FlatBufferBuilder, trackGainQ8: Short) = builder.add(3, trackGainQ8, null)
    fun addTrackPeak(builder: FlatBufferBuilder, trackPeak: Float) = builder.add(4, trackPeak, null)
    fun addAlbumGainQ8(builder: FlatBufferBuilder, albumGainQ8: Short) = builder.add(5, albumGainQ8, null)
    fun addAlbumPeak(builder: FlatBufferBuilder, albumPeak: Float) = builder.add(6, albumPeak, null)
    fun addAlbumSource(builder: FlatBufferBuilder, albumSource: AnalysisGainSource) = builder.add(7, albumSource.value, 0u)
    fun addAiState(builder: FlatBufferBuilder, aiState: AnalysisState) = builder.add(8, aiState.value, 0u)
    fun addPte(builder: FlatBufferBuilder, pte: Float) = builder.add(9, pte, null)
    fun addPteConfidence(builder: FlatBufferBuilder, pteConfidence: Float) = builder.add(10, pteConfidence, null)
    fun addArousal(builder: FlatBufferBuilder, arousal: Float) = builder.add(11, arousal, null)
    fun addArousalConfidence(builder: FlatBufferBuilder, arousalConfidence: Float) = builder.add(12, arousalConfidence, null)
    fun addValence(builder: FlatBufferBuilder, valence: Float) = builder.add(13, valence, null)
    fun addValenceConfidence(builder: FlatBufferBuilder, valenceConfidence: Float) = builder.add(14, valenceConfidence, null)
    fun addGenres(builder: FlatBufferBuilder, genres: VectorOffset<Offset<AnalysisGenre>>) = builder.add(15, genres, 0)
    /**
     * The builder writes back to front, so elements are added last first: for offsets [a, b, c] it
     * adds c, b, a, and the finished vector reads a, b, c.
     */
    fun createGenresVector(builder: FlatBufferBuilder, vector: IntArray): VectorOffset<Offset<AnalysisGenre>> {
      // Element size 4 and alignment 4, since each element is a 32-bit offset to a genre table.
      builder.startVector(4, vector.size, 4)
      for (i in vector.size - 1 downTo 0) {
        builder.add(Offset<AnalysisGenre>(vector[i]))
      }
      return builder.endVector()
    }
    /**
     * After this call, add each element offset in reverse order and then call builder.endVector().
     */
    fun startGenresVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
    fun addModelRevision(builder: FlatBufferBuilder, modelRevision: Offset<String>) = builder.add(16, modelRevision, 0)
    fun addGainRevision(builder: FlatBufferBuilder, gainRevision: Offset<String>) = builder.add(17, gainRevision, 0)
    fun addDecoderHint(builder: FlatBufferBuilder, decoderHint: Long) = builder.add(18, decoderHint, null)
    fun endAnalysisRecord(builder: FlatBufferBuilder): Offset<AnalysisRecord> {
      val o: Offset<AnalysisRecord> = builder.endTable()
      // Fails if vtable slot 4 (media_id) was never written, so every finished record has a media
      // id, while the other 18 fields may be missing.
      builder.required(o, 4, "media_id")
      return o
    }
  }
}
