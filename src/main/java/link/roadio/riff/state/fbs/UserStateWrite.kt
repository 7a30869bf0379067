/*
 * Reads and builds a FlatBuffers table describing one user-state write: a kind byte, a profile
 * slot, a sequence number, optional profile and installation subtables, and an inline MediaKey
 * struct. Readers call asRoot or init to bind a buffer, and each getter then looks up its field's
 * vtable slot and falls back to a default or null when the slot is empty. Writers build any
 * subtables first, then call startUserStateWrite, the add functions, and endUserStateWrite.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

class UserStateWrite : Table() {

  // Binds this table to the buffer and resolves its vtable; an empty buffer resets all positions.
  fun init(i: Int, buffer: ReadWriteBuffer) : UserStateWrite {
    bb = buffer
    if (bb != emptyBuffer) {
      bufferPos = i
      // The table's first int is a signed distance back to its vtable, so subtracting it gives the
      // vtable's position; the vtable's first short is its byte length, which offset() uses to
      // report absent fields as 0.
      vtableStart = bufferPos - bb.getInt(bufferPos)
      vtableSize = bb.getShort(vtableStart).toInt()
    } else {
      bufferPos = 0
      vtableStart = 0
      vtableSize = 0
    }
    return this
  }
  val kind : UserStateWriteKind 
    get() {
      // Vtable slots start at byte 4 and are two bytes each, so field n uses 4 + 2n; an absent
      // kind reads as 0, which is Installation.
      val o = offset(4)
      return if(o != 0) {
       UserStateWriteKind(bb.getUByte(o + bufferPos))
      } else {
      UserStateWriteKind(0u)
      }
    }
  val profileSlot : UByte  
      get() {
      val o = offset(6)
      return if (o != 0) bb.getUByte(o + bufferPos)  else      0u
    }
  val sequence : ULong 
      get() {
      val o = offset(8)
      return if (o != 0) bb.getULong(o + bufferPos)  else      0uL
    }
  val profile : ProfileState? get() = profile(ProfileState())
  fun profile(obj : ProfileState) : ProfileState? {
    val o = offset(10) ; return if (o != 0) {
      // The slot holds a uoffset to a separate table, so indirect follows it before binding.
      obj.init(indirect(o + bufferPos), bb)
    } else {
      null
    }
  }
  val installation : InstallationState? get() = installation(InstallationState())
  fun installation(obj : InstallationState) : InstallationState? {
    val o = offset(12) ; return if (o != 0) {
      obj.init(indirect(o + bufferPos), bb)
    } else {
      null
    }
  }
  val start : MediaKey? get() = start(MediaKey())
  fun start(obj : MediaKey) : MediaKey? {
    val o = offset(14) ; return if (o != 0) {
      // Structs are stored inline in the table, so the field position is used directly without
      // indirect.
      obj.init(o + bufferPos, bb)
    } else {
      null
    }
  }
  companion object {
    fun asRoot(buffer: ReadWriteBuffer): UserStateWrite = asRoot(buffer, UserStateWrite())
    fun asRoot(buffer: ReadWriteBuffer, obj: UserStateWrite): UserStateWrite {
        // The root uoffset is read at the buffer's limit and added to it to find the table start.
        return obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer)
    }
    /**
     * Six slots cover fields 0 to 5 used by the add functions below.
     */
    fun startUserStateWrite(builder: FlatBufferBuilder) = builder.startTable(6)
    /**
     * A value equal to the given default may be left out of the buffer, so writing Installation
     * (0) can store nothing and still read back as 0.
     */
    fun addKind(builder: FlatBufferBuilder, kind: UserStateWriteKind) = builder.add(0, kind.value, 0u)
    fun addProfileSlot(builder: FlatBufferBuilder, profileSlot: UByte) = builder.add(1, profileSlot, 0u)
    fun addSequence(builder: FlatBufferBuilder, sequence: ULong) = builder.add(2, sequence, 0uL)
    fun addProfile(builder: FlatBufferBuilder, profile: Offset<ProfileState>) = builder.add(3, profile, 0)
    fun addInstallation(builder: FlatBufferBuilder, installation: Offset<InstallationState>) = builder.add(4, installation, 0)
    /**
     * The MediaKey must be written inline while this table is open, right before this call.
     */
    fun addStart(builder: FlatBufferBuilder, start: Offset<MediaKey>) = builder.addStruct(5, start, 0)
    fun endUserStateWrite(builder: FlatBufferBuilder) : Offset<UserStateWrite> {
      val o: Offset<UserStateWrite> = builder.endTable()
      return o
    }
    fun validateVersion() = 1
  }
}
