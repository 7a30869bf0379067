/*
 * Takes the next access units from a reader for one codec input buffer of [capacity] bytes. The
 * platform API (API 35) takes up to [maximumUnits] units back to back, each queued with its own
 * BufferInfo. The legacy API queues one buffer as one input: units that decode as one stream
 * (IDENTITY) are joined, Opus packets of one configuration are repacked into one packet of at most
 * 120 ms and MAX_LEGACY_OPUS_ACCESS_UNITS source packets, and SINGLE packing takes one unit. A
 * unit is consumed from the reader only once it is taken.
 */
package link.roadio.riff.indexer.android.level2

import java.nio.ByteBuffer
import link.roadio.riff.indexer.core.ipc.reliable.DecoderInputApi

internal class CodecInputAssembler(
    reader: CodecAccessUnitReader,
    api: DecoderInputApi,
    packing: CodecPacketPacking,
    maximumUnits: Int,
    capacity: Int,
) {
    private val chunk: CodecInputChunk
    private val opus: PackedOpusFrames?

    init {
        require(maximumUnits in 1..MAX_DECODER_BATCH_ACCESS_UNITS)
        val limit = when {
            api == DecoderInputApi.PLATFORM -> maximumUnits
            api == DecoderInputApi.SINGLE || packing == CodecPacketPacking.SINGLE -> 1
            packing == CodecPacketPacking.OPUS -> minOf(maximumUnits, MAX_LEGACY_OPUS_ACCESS_UNITS)
            else -> maximumUnits
        }
        val repack = api == DecoderInputApi.LEGACY && packing == CodecPacketPacking.OPUS && limit > 1
        val first = requireNotNull(reader.peek()) { "No access unit to queue" }
        require(first.size <= capacity) { "Access unit exceeds decoder input capacity" }
        val units = mutableListOf(first)
        val packets = if (repack) mutableListOf(OpusPacket.parse(first.data)) else null
        reader.advance()
        var size = first.size
        while (units.size < limit) {
            val unit = reader.peek() ?: break
            if (packets != null) {
                val packet = OpusPacket.parse(unit.data)
                val frames = packets.flatMap(OpusPacket::frames) + packet.frames
                if (packet.configuration != packets[0].configuration || frames.size > 48 ||
                    packets.sumOf(OpusPacket::samples) + packet.samples > OPUS_MAX_PACKET_SAMPLES ||
                    PackedOpusFrames(packet.configuration, frames).size > capacity
                ) break
                packets += packet
            } else if (size + unit.size > capacity) {
                break
            }
            units += unit
            size += unit.size
            reader.advance()
        }
        chunk = CodecInputChunk(units)
        opus = packets?.takeIf { it.size > 1 }?.let { PackedOpusFrames(it[0].configuration, it.flatMap(OpusPacket::frames)) }
    }

    val units: List<CodecAccessUnit> get() = chunk.units
    val count: Int get() = chunk.units.size
    /** Bytes that [writeTo] writes. */
    val size: Int get() = opus?.size ?: chunk.size

    fun writeTo(destination: ByteBuffer) {
        val packed = opus
        if (packed != null) packed.writeTo(destination) else chunk.units.forEach { it.writeTo(destination) }
    }
}
