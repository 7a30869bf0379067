/*
 * Reads a MediaExtractor track one sample at a time into an access unit that callers peek at, then
 * advance past, until endUs. Other helpers pick Opus packing from the track header and queue an
 * assembler's units into a MediaCodec input buffer.
 */
package link.roadio.riff.indexer.android.level2

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import java.nio.ByteBuffer
import java.util.ArrayDeque
import link.roadio.riff.indexer.core.ipc.reliable.DecoderInputApi

/** Pull-based encoded access-unit source over an extractor track. */
internal class ExtractorCodecInput(
  private val extractor: MediaExtractor,
  private val endUs: Long,
  private val maximumEncodedBytes: Int,
  private val exclusiveEnd: Boolean = false,
) : CodecAccessUnitReader {
  /**
   * Direct buffer kept across samples and replaced only when a sample is larger than it.
   */
  private var scratch: ByteBuffer? = null
  /**
   * Unit already read but not yet consumed, so repeated peeks return it without reading the
   * extractor again.
   */
  private var pending: CodecAccessUnit? = null

  override fun peek(): CodecAccessUnit? {
    pending?.let { return it }
    val time = extractor.sampleTime
    // A negative time means the track is exhausted; with exclusiveEnd, a sample exactly at endUs
    // is also excluded.
    if (
      time < 0 || time > endUs || exclusiveEnd && time == endUs
    ) return null
    val size = extractor.sampleSize
    require(size in 1L..maximumEncodedBytes.toLong()) {
      "Access unit exceeds decoder input capacity"
    }
    val count = size.toInt()
    val reusable =
      scratch?.takeIf { it.capacity() >= count } ?: ByteBuffer.allocateDirect(maxOf(4096, count)).also { scratch = it }
    reusable.clear()
    check(extractor.readSampleData(reusable, 0) == count) { "Extractor access unit size changed" }
    reusable.position(0)
    // Copies the bytes out so the returned unit does not share the reused scratch buffer.
    val bytes = ByteArray(count)
    reusable.get(bytes)
    return CodecAccessUnit(bytes, time, codecInputFlags(extractor.sampleFlags)).also { pending = it }
  }

  override val endPresentationTimeUs: Long
    get() = maxOf(0L, extractor.sampleTime)

  /**
   * Must follow a peek that returned a unit; it drops the cached unit and moves the extractor on.
   */
  override fun advance() {
    check(pending != null)
    pending = null
    extractor.advance()
  }
}

internal fun legacyPacketPacking(format: MediaFormat): CodecPacketPacking {
  if (format.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_OPUS) {
    return CodecPacketPacking.IDENTITY
  }
  val header = format.getByteBuffer("csd-0")?.duplicate() ?: return CodecPacketPacking.SINGLE
  val offset = header.position()
  // Requires at least 19 header bytes, byte 9 equal to 1 or 2 and byte 18 equal to zero; any other
  // header gives SINGLE.
  if (
    header.remaining() < 19 ||
    header[offset + 9].toInt() !in 1..2 ||
    header[offset + 18] != 0.toByte()
  ) return CodecPacketPacking.SINGLE
  return CodecPacketPacking.OPUS
}

internal fun queueCodecInput(
  codec: android.media.MediaCodec,
  index: Int,
  input: ByteBuffer,
  assembler: CodecInputAssembler,
  api: DecoderInputApi,
) {
  assembler.writeTo(input)
  // Several units share one buffer, each with its own BufferInfo at a running offset; for example,
  // sizes 100 and 80 give offsets 0 and 100.
  if (api == DecoderInputApi.PLATFORM && assembler.count > 1) {
    val infos = ArrayDeque<android.media.MediaCodec.BufferInfo>(assembler.count)
    var offset = 0
    assembler.units.forEach { au ->
      infos += android.media.MediaCodec.BufferInfo().apply {
        set(offset, au.size, au.presentationTimeUs, au.flags)
      }
      offset += au.size
    }
    check(Build.VERSION.SDK_INT >= 35) { "Platform multiple-frame input requires API 35" }
    codec.queueInputBuffers(index, infos)
  } else {
    // Otherwise the whole written size is queued under the first unit's timestamp and flags.
    val unit = assembler.units.first()
    codec.queueInputBuffer(
      index,
      0,
      assembler.size,
      unit.presentationTimeUs,
      unit.flags,
    )
  }
}
