/*
 * Reads and writes the root table of a buffer tagged with the file identifier INST, which holds a
 * required header struct, profile slot choices, display settings and replay-gain settings. Getters
 * resolve a vtable slot through offset() and return the field's default when the slot is absent,
 * so a value equal to the default costs no bytes. Writing follows startInstallationState, then the
 * add calls in any order, then endInstallationState, then one of the finish calls.
 */
package link.roadio.riff.state.fbs

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import com.google.flatbuffers.kotlin.Table
import com.google.flatbuffers.kotlin.emptyBuffer

public class InstallationState : Table() {

  // Points this accessor at the table at position i, reading its vtable unless the buffer is empty.
  public fun init(i: Int, buffer: ReadWriteBuffer): InstallationState {
    bb = buffer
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
  public val header: FileHeader?
    get() = header(FileHeader())
  public fun header(obj: FileHeader): FileHeader? {
    val o = offset(4)
    return if (o != 0) {
      obj.init(o + bufferPos, bb)
    } else {
      null
    }
  }
  public val activeProfileSlot: UByte
    get() {
      val o = offset(6)
      return if(o != 0) {
          bb.getUByte(o + bufferPos)
      } else {
        // Reader and writer share the default 1: addActiveProfileSlot(builder, 1u) stores nothing
        // and this branch returns 1u, so changing either default alone changes how existing files
        // read.
        1u
      }
    }
  public val playbackProfileSlot: UByte
    get() {
      val o = offset(8)
      return if(o != 0) {
          bb.getUByte(o + bufferPos)
      } else {
        0u
      }
    }
  public val diagonalMode: DiagonalMode
    get() {
      val o = offset(10)
      return if(o != 0) {
          DiagonalMode(bb.getUByte(o + bufferPos))
      } else {
        DiagonalMode(0u)
      }
    }
  /**
   * Optional float: null means the slot is absent, while a stored 0.0 still reads as 0.0.
   */
  public val calibrationPpiX: Float?
    get() {
      val o = offset(12)
      return if(o != 0) {
          bb.getFloat(o + bufferPos)
      } else {
        null
      }
    }
  public val calibrationPpiY: Float?
    get() {
      val o = offset(14)
      return if(o != 0) {
          bb.getFloat(o + bufferPos)
      } else {
        null
      }
    }
  public val dimBacklight: DimBacklight
    get() {
      val o = offset(16)
      return if(o != 0) {
          DimBacklight(bb.getUByte(o + bufferPos))
      } else {
        DimBacklight(0u)
      }
    }
  public val replayGainMode: ReplayGainMode
    get() {
      val o = offset(18)
      return if(o != 0) {
          ReplayGainMode(bb.getUByte(o + bufferPos))
      } else {
        ReplayGainMode(2u)
      }
    }
  public val replayGainTarget: ReplayGainTarget
    get() {
      val o = offset(20)
      return if(o != 0) {
          ReplayGainTarget(bb.getUByte(o + bufferPos))
      } else {
        // Absent targets read as 23u, the same default that addReplayGainTarget skips writing.
        ReplayGainTarget(23u)
      }
    }
  public companion object {
    public fun asRoot(buffer: ReadWriteBuffer): InstallationState = asRoot(buffer, InstallationState())
    public fun asRoot(buffer: ReadWriteBuffer, obj: InstallationState): InstallationState {
      return (obj.init(buffer.getInt(buffer.limit) + buffer.limit, buffer))
    }
    /**
     * Nine slots, matching the field indices 0 through 8 used by the add helpers.
     */
    public fun startInstallationState(builder: FlatBufferBuilder): Unit = builder.startTable(9)
    public fun addHeader(builder: FlatBufferBuilder, header: Offset<FileHeader>) {
        // The header struct is written inline, so it has to be built immediately before this call
        // while the table is open.
        builder.addStruct(0, header.value, 0)
    }
    public fun addActiveProfileSlot(builder: FlatBufferBuilder, activeProfileSlot: UByte) {
        builder.add(1, activeProfileSlot, 1u)
    }
    public fun addPlaybackProfileSlot(builder: FlatBufferBuilder, playbackProfileSlot: UByte) {
        builder.add(2, playbackProfileSlot, 0u)
    }
    public fun addDiagonalMode(builder: FlatBufferBuilder, diagonalMode: DiagonalMode) {
        builder.add(3, diagonalMode.value, 0u)
    }
    public fun addCalibrationPpiX(builder: FlatBufferBuilder, calibrationPpiX: Float) {
        builder.add(4, calibrationPpiX, null)
    }
    public fun addCalibrationPpiY(builder: FlatBufferBuilder, calibrationPpiY: Float) {
        builder.add(5, calibrationPpiY, null)
    }
    public fun addDimBacklight(builder: FlatBufferBuilder, dimBacklight: DimBacklight) {
        builder.add(6, dimBacklight.value, 0u)
    }
    public fun addReplayGainMode(builder: FlatBufferBuilder, replayGainMode: ReplayGainMode) {
        builder.add(7, replayGainMode.value, 2u)
    }
    public fun addReplayGainTarget(builder: FlatBufferBuilder, replayGainTarget: ReplayGainTarget) {
        builder.add(8, replayGainTarget.value, 23u)
    }
    public fun endInstallationState(builder: FlatBufferBuilder): Offset<InstallationState> {
        val o: Offset<InstallationState> = builder.endTable()
        // Fails through the builder when the header slot at vtable offset 4 was never set.
        builder.required(o, 4, "header")
        return o
    }
    public fun finishInstallationStateBuffer(builder: FlatBufferBuilder, offset: Offset<InstallationState>) {
      // Writes the root offset plus the four-character identifier INST, which
      // InstallationStateBufferHasIdentifier later checks.
      builder.finish(offset, "INST")
    }
    public fun finishSizePrefixedInstallationStateBuffer(builder: FlatBufferBuilder, offset: Offset<InstallationState>) {
      // Same, but prefixes the finished buffer with its length.
      builder.finishSizePrefixed(offset, "INST")
    }
    public fun validateVersion(): Int = 1
    public fun InstallationStateBufferHasIdentifier(buffer: ReadWriteBuffer): Boolean = Table.hasIdentifier(buffer, "INST")
  }
}
