/*
 * Packs a decoder's audio MIME, sample rate, channel count, ADTS flag and initialization blobs
 * into one domain-prefixed, big-endian byte string, then hashes it with the injected 64-bit
 * function. Equal inputs therefore always yield equal hints, and each field is length-prefixed so
 * that neighbouring fields cannot blur together.
 */
package link.roadio.riff.indexer.core.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Canonical decoder compatibility identity. */
class DecoderHintV1(private val xxh3: (ByteArray) -> Long) {
    /**
     * Binary layout: domain, codec/container MIME length and bytes, sample rate, channel count, adts marker,
     * initialization blob count, then every `initialization blob length, bytes`, all big-endian, no padding.
     */
    fun form(
        sampleMimeType: String,
        sampleRate: Int,
        channelCount: Int,
        initializationData: List<ByteArray>,
        isAdts: Boolean,
    ): Long {
        require(sampleMimeType.startsWith("audio/")) { "Decoder MIME must be audio" }
        require(sampleRate > 0) { "Decoder sample rate must be positive" }
        require(channelCount > 0) { "Decoder channel count must be positive" }
        val mime = sampleMimeType.encodeToByteArray()
        // The 13 fixed bytes are the sample rate (4), the channel count (4), the ADTS byte (1) and
        // the blob count (4). Each blob then adds 4 length bytes plus its own size.
        val bytes = ByteBuffer.allocate(DOMAIN.size + 4 + mime.size + 13 + initializationData.sumOf { it.size + 4 }).order(ByteOrder.BIG_ENDIAN)
        bytes.put(DOMAIN).putInt(mime.size).put(mime).putInt(sampleRate).putInt(channelCount).put((if (isAdts) 1 else 0).toByte()).putInt(initializationData.size)
        for (blob in initializationData) bytes.putInt(blob.size).put(blob)
        check(!bytes.hasRemaining())
        return xxh3(bytes.array())
    }

    private companion object { val DOMAIN = "RIFF-DECODER-HINT-V1".encodeToByteArray() }
}
