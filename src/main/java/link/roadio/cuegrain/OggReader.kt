/*
 * Walks the input one Ogg page at a time and rebuilds the first two packets of each logical
 * stream, which is identified by its serial number. Bytes from the lacing segments are gathered
 * into per-stream state that lasts across pages, so a packet may span several pages. The first
 * packet sets the codec, and an Opus ID header yields a Source with its output gain. The second
 * packet, if it is a comment header, goes to Vorbis.comments, and the results are tagged with the
 * stream serial. Missing begin flags, sequence gaps, truncated packets and empty output become
 * diagnostics.
 */
package link.roadio.cuegrain

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets.US_ASCII

public class OggReader : FormatReader {
  /**
   * State kept per serial across pages: the last page sequence, the bytes of an unfinished packet,
   * the count of finished packets and the codec chosen from packet 0.
   */
  private class Stream {
    var sequence: Long? = null
    val pending = ByteArrayOutputStream()
    var packet = 0
    var codec: String? = null
  }

  public override val name: String = "ogg"
  public override fun matches(header: ByteArray, hint: String?): Boolean =
    String(header.take(4).toByteArray(), US_ASCII) == "OggS"

  public override fun read(context: ParseContext): List<Source> {
    val streams = linkedMapOf<Long, Stream>()
    val out = mutableListOf<Source>()
    var offset = 0L
    while (offset < context.input.length) {
      context.check()
      val header = Cursor(context.read(offset, 27), true)
      if (header.latin(4) != "OggS" || header.u8() != 0) {
        throw IllegalArgumentException("Invalid Ogg page")
      }
      val flags = header.u8()
      // Granule position, not needed for metadata.
      header.i64()
      val serial = header.u32()
      val sequence = header.u32()
      // Page checksum, skipped.
      header.u32()
      val segments = header.u8()
      val table = context.read(offset + 27, segments)
      var cursor = offset + 27 + segments
      // Lacing values are unsigned bytes, so [255, 255, 10] gives a body of 520 bytes.
      val bodyLength = table.sumOf { it.toInt() and 255 }
      checkRange(cursor, bodyLength, context.input.length)
      val stream = streams.getOrPut(serial) {
        // A new serial is counted against the entries limit, so the third distinct serial checks 3
        // against it.
        context.boundedCount(streams.size + 1L, context.options.limits.entries)
        if (flags and 0x02 == 0) {
          context.diagnostic("OGG_BOS_MISSING", "Missing beginning-of-stream flag", offset.toString(), "error")
        }
        Stream()
      }
      stream.sequence?.let {
        // Sequences wrap at 32 bits, so 0xFFFFFFFF must be followed by 0.
        if (sequence != ((it + 1L) and 0xFFFFFFFFL)) context.diagnostic("OGG_SEQUENCE", "Discontinuous page sequence", offset.toString(), "error")
      }
      stream.sequence = sequence
      // While the headers are still being read, the continued-packet flag must match whether bytes
      // are pending; a set flag with nothing buffered fails.
      if (stream.packet < 2 && (flags and 0x01 != 0) != stream.pending.size() > 0) context.fail("OGG_CONTINUATION", "Invalid continued metadata packet")
      for (segment in table) {
        val length = segment.toInt() and 255
        // Only packets 0 and 1 are buffered, each capped at metadataBytes; later audio segments
        // are just skipped by advancing cursor.
        if (stream.packet < 2) {
          if (stream.pending.size() + length > context.options.limits.metadataBytes) context.fail("LIMIT_PACKET", "Ogg metadata packet exceeds limit")
          stream.pending.write(context.read(cursor, length))
        }
        cursor += length
        // A lacing value of 255 means the packet goes on, so a 510-byte packet is laced as 255,
        // 255, 0.
        if (length < 255) {
          if (stream.packet < 2) {
            val packet = stream.pending.toByteArray()
            stream.pending.reset()
            out += packet(packet, stream, context, serial)
          }
          stream.packet++
        }
      }
      offset = cursor
    }
    if (streams.values.any { it.pending.size() > 0 || it.packet < 2 }) context.diagnostic("OGG_TRUNCATED", "Incomplete metadata packets", severity = "error")
    if (out.isEmpty()) context.diagnostic("OGG_CODEC_UNSUPPORTED", "Only Vorbis and Opus metadata are supported", severity = "error")
    return out
  }

  /**
   * Acts on the stream's packet index: index 0 picks the codec and index 1 parses the comment
   * header; other packets produce nothing.
   */
  private fun packet(bytes: ByteArray, s: Stream, ctx: ParseContext, serial: Long): List<Source> {
    val opus = bytes.size >= 8 && String(bytes.copyOfRange(0, 8), US_ASCII) == "OpusHead"
    val vorbis = bytes.size >= 7 && bytes[0] == 1.toByte() && String(bytes.copyOfRange(1, 7), US_ASCII) == "vorbis"
    if (s.packet == 0) {
      if (opus) {
        s.codec = "opus"
        // OpusHead needs 19 bytes: magic 8, version 1, channels 1, pre-skip 2, rate 4, gain 2 and
        // mapping family 1.
        require(bytes.size >= 19)
        val h = Cursor(bytes, true)
        h.skip(8)
        require(h.u8() < 16)
        val channels = h.u8(); val preSkip = h.u16(); val rate = h.u32(); val gain = h.u16().toShort()
        // The gain is a signed Q7.8 value, so a raw 0xFF00 read as a short is -256, which is -1.0
        // dB.
        return listOf(Source("opus", "${ctx.input.id}#opus/$serial", ctx.input.id, attributes = mapOf("streamSerial" to serial.toString(), "channels" to channels.toString(), "preSkip" to preSkip.toString(), "inputSampleRate" to rate.toString()), gains = listOf(Gain("opus-header", "output", gain / 256.0, "dB", "OpusHead.outputGain", gain.toString()))))
      }
      // A Vorbis ID header emits nothing; if neither magic matches, codec stays null and packet 1
      // is ignored.
      if (vorbis) s.codec = "vorbis"
    } else if (s.packet == 1) {
      // Bytes to strip before the comment body: "OpusTags" is 8, while the type byte plus "vorbis"
      // is 7.
      val prefix = if (s.codec == "opus") 8 else 7
      val isComment = if (s.codec == "opus") bytes.size >= 8 && String(bytes.copyOfRange(0, 8), US_ASCII) == "OpusTags" else s.codec == "vorbis" && bytes.size >= 7 && bytes[0] == 3.toByte() && String(bytes.copyOfRange(1, 7), US_ASCII) == "vorbis"
      if (s.codec != null && !isComment) ctx.fail("OGG_COMMENT_HEADER", "Expected codec comment packet")
      if (isComment) return Vorbis.comments(bytes.copyOfRange(prefix, bytes.size), ctx, "${ctx.input.id}#${s.codec}/$serial/comments").map {
        val codecName = s.codec!!
        val streamId = "${ctx.input.id}#ogg-stream/$serial"
        // Entries of "vorbis" sources get positions pointing at the stream id, and every source
        // gains codec and serial attributes and a file reference.
        it.copy(entries = if (it.kind == "vorbis") it.entries.map { e -> e.copy(start = e.start?.copy(file = streamId), end = e.end?.copy(file = streamId)) } else it.entries, attributes = it.attributes + mapOf("codec" to codecName, "streamSerial" to serial.toString()), files = it.files + FileReference(streamId, ctx.input.id, codecName))
      }
    }
    return emptyList()
  }
}
