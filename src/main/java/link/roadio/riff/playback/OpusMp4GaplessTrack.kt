/*
 * Sits between an MP4 extractor and an audio track output and rewrites qualifying 48 kHz Opus
 * formats. format() marks them with Mp4OpusEditTrim and zeroes the header's pre-skip. When a
 * duration is already known, it also allocates a packet buffer. sampleData() then gathers each
 * packet's bytes into that buffer, and sampleMetadata() forwards them to the wrapped output. A
 * padded final packet is prefixed with its size and followed by the padding.
 */
package link.roadio.riff.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.container.OpusUtil
import androidx.media3.extractor.ForwardingTrackOutput
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(UnstableApi::class)
class OpusMp4GaplessTrack(private val output: TrackOutput) : ForwardingTrackOutput(output) {
  /**
   * Set by durationUs(). It must arrive before format(), because format() allocates the packet
   * buffer only when this is positive.
   */
  private var durationUs = C.TIME_UNSET
  private var delayFrames: Int = 0
  private var paddingFrames: Int = 0

  private var packet: ParsableByteArray? = null
  private var packetSize: Int = 0
  private val supplementalData: ParsableByteArray = ParsableByteArray(12)

  override fun durationUs(durationUs: Long) {
    this.durationUs = durationUs
    super.durationUs(durationUs)
  }

  override fun format(format: Format) {
    this.packet = null
    discardPendingSample()

    val initializationData = format.initializationData.firstOrNull()
    // Any format that is not clear 48 kHz Opus with a positive encoder delay, no existing
    // customData and a full identification header is forwarded untouched.
    if (
      MimeTypes.AUDIO_OPUS != format.sampleMimeType ||
        format.sampleRate != 48000 ||
        format.drmInitData != null ||
        format.customData != null ||
        format.encoderDelay <= 0 ||
        initializationData == null ||
        initializationData.size < OPUS_HEADER_BYTES
    ) {
      super.format(format)
      return
    }

    // Clear the pre-skip field of the Opus identification header
    val editedInitData = initializationData.copyOf()
    // Bytes 10 and 11 of an Opus identification header hold the little-endian pre-skip. Only the
    // copy is changed, and encoderDelay stays on the format.
    editedInitData[10] = 0x00
    editedInitData[11] = 0x00

    delayFrames = format.encoderDelay
    paddingFrames = format.encoderPadding
    if (durationUs > 0 && format.maxInputSize in 1..MAX_OPUS_SAMPLE_BYTES) {
      packet = ParsableByteArray(format.maxInputSize)
    }
    super.format(
      format
        .buildUpon()
        .setInitializationData(OpusUtil.buildInitializationData(editedInitData))
        .setCustomData(Mp4OpusEditTrim)
        .build()
    )
  }

  override fun sampleData(
    input: DataReader,
    length: Int,
    allowEndOfInput: Boolean,
  ): Int {
    val packet = packet
    if (packet == null) {
      return super.sampleData(input, length, allowEndOfInput)
    }
    // Appending at packetSize gathers a sample that arrives over several calls into one contiguous
    // packet.
    val bytesAppended = input.read(packet.data, packetSize, length)
    if (bytesAppended == C.RESULT_END_OF_INPUT && !allowEndOfInput) {
      throw EOFException()
    }
    if (bytesAppended > 0) {
      packetSize += bytesAppended
    }
    return bytesAppended
  }

  override fun sampleMetadata(
    timeUs: Long,
    flags: Int,
    size: Int,
    offset: Int,
    cryptoData: TrackOutput.CryptoData?,
  ) {
    val packet = packet
    if (packet == null || packetSize == 0) {
      super.sampleMetadata(timeUs, flags, size, offset, cryptoData)
      return
    }

    packet.setPosition(0)
    packet.setLimit(packetSize)

    // Padding is only considered for the final sample, and only when the whole buffered packet is
    // that sample, it starts at offset 0 and it is unencrypted.
    val padAtEnd =
      if (
        (flags and C.BUFFER_FLAG_LAST_SAMPLE) != 0 &&
          size == packetSize &&
          offset == 0 &&
          cryptoData == null
      ) {
        lastPacketPadding(timeUs, packet)
      } else {
        0
      }
    val ogmMetadataSize =
      if (padAtEnd > 0) {
        12
      } else {
        0
      }

    if (ogmMetadataSize > 0) {
      // Converts padding frames at 48 kHz to nanoseconds. For example, 168 frames become 168 ×
      // 1,000,000,000 / 48000 = 3,500,000.
      val padSamplesAndVersion =
        Util.scaleLargeTimestamp(
          /* timestamp= */ padAtEnd.toLong(),
          /* multiplier= */ 1_000_000_000L,
          /* divisor= */ 48000L,
        )
      // The size is written big-endian, because the order switches to little-endian only after
      // putInt. The padding long is therefore little-endian.
      ByteBuffer.wrap(supplementalData.data).putInt(size).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(padSamplesAndVersion)
      supplementalData.setPosition(0)
      output.sampleData(supplementalData, 4, TrackOutput.SAMPLE_DATA_PART_SUPPLEMENTAL)
    }

    output.sampleData(packet, packetSize)

    if (ogmMetadataSize > 0) {
      output.sampleData(supplementalData, 8, TrackOutput.SAMPLE_DATA_PART_SUPPLEMENTAL)
    }

    discardPendingSample()

    super.sampleMetadata(
      timeUs,
      flags or if (ogmMetadataSize > 0) C.BUFFER_FLAG_HAS_SUPPLEMENTAL_DATA else 0,
      size + ogmMetadataSize,
      offset,
      cryptoData,
    )
  }

  private fun lastPacketPadding(
    timeUs: Long,
    packet: ParsableByteArray,
  ): Int {
    val packetSamples =
      OpusUtil.parsePacketAudioSampleCount(ByteBuffer.wrap(packet.data, 0, packet.limit()))
    val totalFrames =
      Util.scaleLargeValue(
        /* value= */ timeUs - durationUs,
        /* multiplier= */ 48000L,
        /* divisor= */ C.MICROS_PER_SECOND,
        RoundingMode.HALF_UP,
      )

    // With a duration of 1,000,000 µs, a last packet at 990,000 µs gives -480 frames. With 960
    // samples and a delay of 312, that yields 168, which is returned only if paddingFrames is
    // below 168.
    val filledPosition = totalFrames + packetSamples - delayFrames
    return if (
      filledPosition > paddingFrames && filledPosition in 1..packetSamples.toLong()
    ) {
      filledPosition.toInt()
    } else {
      0
    }
  }

  /**
   * Forgets the buffered bytes but keeps the buffer. It is called on a format change, after each
   * flushed sample and by the extractor before seeking.
   */
  fun discardPendingSample() {
    packetSize = 0
    packet?.setPosition(0)
  }

  private companion object {
    const val OPUS_HEADER_BYTES: Int = 19
    const val MAX_OPUS_SAMPLE_BYTES: Int = 65536
  }
}
