/*
 * Reads and builds a FlatBuffers table for a profile's state: a header struct, a settings table,
 * vectors of reactions, classification overrides and saved queues, a dynamic queue and a reference
 * to the last queue. Readers reach the table through asRoot or init, which locate it and its
 * vtable in a shared buffer. Each accessor then asks the vtable for a field offset and returns
 * null or 0 when the field is absent. Writers must finish child tables and vectors first, then
 * call startProfileState, the add methods, endProfileState and a finish method, in that order.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.VectorOffset
import com.google.flatbuffers.kotlin.emptyBuffer

public class ProfileState : Table() {

  public fun init(i: Int, buffer: ReadWriteBuffer): ProfileState {
    bb = buffer
    // An empty buffer leaves the table positioned at zero.
    if (bb != emptyBuffer) {
      bufferPos = i
      // A table begins with a signed offset back to its vtable, so a table at 100 that stores 12
      // has its vtable at 88.
      vtableStart = bufferPos - bb.getInt(bufferPos)
      // The vtable's first short is its own size in bytes, so offset() can treat slots past its
      // end as absent.
      vtableSize = bb.getShort(vtableStart).toInt()
    } else {
      bufferPos = 0
      vtableStart = 0
      vtableSize = 0
    }
    return this
  }

  public val header: FileHeader? get() = header(FileHeader())

  /**
   * header is a struct stored inline in the table, so it is read at o + bufferPos with no indirect
   * step. Passing obj lets a caller reuse one FileHeader, where the property allocates a new one
   * on every read.
   */
  public fun header(obj: FileHeader): FileHeader? {
    val o = offset(4)
    if (o != 0) {
      return obj.init(o + bufferPos, bb)
    }

    return null
  }
  public val settings: ProfileSettings? get() = settings(ProfileSettings())

  public fun settings(obj: ProfileSettings): ProfileSettings? {
    val o = offset(6)
    if (o != 0) {
      // settings is a child table, so the slot holds an offset that indirect follows to reach the
      // table.
      return obj.init(indirect(o + bufferPos), bb)
    }

    return null
  }
  public fun reactions(j: Int): Reaction? = reactions(Reaction(), j)

  public fun reactions(obj: Reaction, j: Int): Reaction? {
    val o = offset(8)
    if (o != 0) {
      // Each element is a 4-byte offset to a Reaction table, so index 2 reads the offset at vector
      // start + 8. j is not checked here, so callers keep it below reactionsLength.
      return obj.init(indirect(vector(o) + j * 4), bb)
    }
    return null
  }
  public val reactionsLength: Int
    get() {
      val o = offset(8)
      return if (o != 0) {
        // A missing vector reads as length 0, so a loop up to reactionsLength runs zero times.
        vectorLength(o)
      }
      else {
        0
      }
    }
  public fun classifications(j: Int): ClassificationOverride? = classifications(ClassificationOverride(), j)

  public fun classifications(obj: ClassificationOverride, j: Int): ClassificationOverride? {
    val o = offset(10)
    if (o != 0) {
      return obj.init(indirect(vector(o) + j * 4), bb)
    }
    return null
  }
  public val classificationsLength: Int
    get() {
      val o = offset(10)
      return if (o != 0) {
        vectorLength(o)
      }
      else {
        0
      }
    }
  public val dynamicQueue: QueueState? get() = dynamicQueue(QueueState())

  public fun dynamicQueue(obj: QueueState): QueueState? {
    val o = offset(12)
    if (o != 0) {
      return obj.init(indirect(o + bufferPos), bb)
    }

    return null
  }
  public fun savedQueues(j: Int): QueueState? = savedQueues(QueueState(), j)

  public fun savedQueues(obj: QueueState, j: Int): QueueState? {
    val o = offset(14)
    if (o != 0) {
      return obj.init(indirect(vector(o) + j * 4), bb)
    }
    return null
  }
  public val savedQueuesLength: Int
    get() {
      val o = offset(14)
      return if (o != 0) {
        vectorLength(o)
      }
      else {
        0
      }
    }
  public val lastQueue: QueueRef? get() = lastQueue(QueueRef())

  public fun lastQueue(obj: QueueRef): QueueRef? {
    val o = offset(16)
    if (o != 0) {
      // lastQueue is the one field endProfileState does not require, so a finished buffer may lack
      // it and this returns null.
      return obj.init(indirect(o + bufferPos), bb)
    }

    return null
  }

  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): ProfileState = asRoot(buffer, ProfileState())

    public fun asRoot(buffer: ReadWriteBuffer, obj: ProfileState): ProfileState {
      // Reads the root offset stored at buffer.limit and adds it to that position to reach the
      // table.
      val n = buffer.getInt(buffer.limit)
      return obj.init(n + buffer.limit, buffer)
    }

    /**
     * True when the buffer carries the "PFST" identifier that both finish methods write.
     */
    public fun ProfileStateBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean = Table.hasIdentifier(buffer, "PFST")

    public fun validateVersion(): Int = 1

    public fun startProfileState(builder: FlatBufferBuilder) {
      // Seven slots, where slot n maps to vtable offset 4 + 2n, so slot 2 is offset 8, the one
      // reactions reads.
      builder.startTable(7)
    }
    public fun addHeader(builder: FlatBufferBuilder, header: Offset<FileHeader>) {
      // The header is recorded with addStruct because the struct lives inside the table rather
      // than behind an offset.
      builder.addStruct(0, header.value, 0)
    }
    public fun addSettings(builder: FlatBufferBuilder, settings: Offset<ProfileSettings>) {
      builder.add(1, settings, 0)
    }
    public fun addReactions(builder: FlatBufferBuilder, reactions: VectorOffset<Offset<Reaction>>) {
      builder.add(2, reactions, 0)
    }
    public fun createReactionsVector(builder: FlatBufferBuilder, vector: IntArray): VectorOffset<Offset<Reaction>> {
      builder.startVector(4, vector.size, 4)
      // The builder writes back to front, so elements are added in reverse: for [a, b, c] it adds
      // c, b, a, and the vector reads a, b, c.
      for (i in vector.size - 1 downTo 0) {
        builder.add(offset = Offset<Reaction>(vector[i]))
      }
      return builder.endVector()
    }

    public fun startReactionsVector(builder: FlatBufferBuilder, numElems: Int) {
      builder.startVector(4, numElems, 4)
    }
    public fun addClassifications(builder: FlatBufferBuilder, classifications: VectorOffset<Offset<ClassificationOverride>>) {
      builder.add(3, classifications, 0)
    }
    public fun createClassificationsVector(builder: FlatBufferBuilder, vector: IntArray): VectorOffset<Offset<ClassificationOverride>> {
      builder.startVector(4, vector.size, 4)
      for (i in vector.size - 1 downTo 0) {
        builder.add(offset = Offset<ClassificationOverride>(vector[i]))
      }
      return builder.endVector()
    }

    public fun startClassificationsVector(builder: FlatBufferBuilder, numElems: Int) {
      builder.startVector(4, numElems, 4)
    }
    public fun addDynamicQueue(builder: FlatBufferBuilder, dynamicQueue: Offset<QueueState>) {
      builder.add(4, dynamicQueue, 0)
    }
    public fun addSavedQueues(builder: FlatBufferBuilder, savedQueues: VectorOffset<Offset<QueueState>>) {
      builder.add(5, savedQueues, 0)
    }
    public fun createSavedQueuesVector(builder: FlatBufferBuilder, vector: IntArray): VectorOffset<Offset<QueueState>> {
      builder.startVector(4, vector.size, 4)
      for (i in vector.size - 1 downTo 0) {
        builder.add(offset = Offset<QueueState>(vector[i]))
      }
      return builder.endVector()
    }

    public fun startSavedQueuesVector(builder: FlatBufferBuilder, numElems: Int) {
      builder.startVector(4, numElems, 4)
    }
    public fun addLastQueue(builder: FlatBufferBuilder, lastQueue: Offset<QueueRef>) {
      builder.add(6, lastQueue, 0)
    }
    public fun endProfileState(builder: FlatBufferBuilder): Offset<ProfileState> {
      val o: Offset<ProfileState> = builder.endTable()
      // Offsets 4 through 14, header to saved_queues, must be present, and these checks fail if
      // any is missing. last_queue at 16 may be left out.
      builder.required(o, 4, "header")
      builder.required(o, 6, "settings")
      builder.required(o, 8, "reactions")
      builder.required(o, 10, "classifications")
      builder.required(o, 12, "dynamic_queue")
      builder.required(o, 14, "saved_queues")
      return o
    }
    public fun finishProfileStateBuffer(builder: FlatBufferBuilder, offset: Offset<ProfileState>): Unit {
      builder.finish(offset, "PFST")
    }

    public fun finishSizePrefixedProfileStateBuffer(builder: FlatBufferBuilder, offset: Offset<ProfileState>): Unit {
      // Writes the buffer like finishProfileStateBuffer but adds a leading size field ahead of the
      // root offset.
      builder.finishSizePrefixed(offset, "PFST")
    }
  }
}
