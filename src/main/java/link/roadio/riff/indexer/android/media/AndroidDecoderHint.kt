/*
 * Turns a Media3 audio Format into a Long decoder hint by checking its MIME type, sample rate and
 * channel count, then handing them, with initialization data and an ADTS flag, to a DecoderHintV1
 * built on nativeXxh3.
 */
package link.roadio.riff.indexer.android.media

import androidx.media3.common.Format
import link.roadio.riff.indexer.core.media.DecoderHintV1
import link.roadio.riff.storage.hash.nativeXxh3

internal object AndroidDecoderHint {
    private const val ADTS_CONTAINER_MIME = "audio/aac"
    private val generator = DecoderHintV1(::nativeXxh3)

    fun from(format: Format): Long = generator.form(
        sampleMimeType = format.sampleMimeType ?: throw IllegalArgumentException("Audio MIME is missing"),
        sampleRate = requireKnown(format.sampleRate, "sample rate"),
        channelCount = requireKnown(format.channelCount, "channel count"),
        initializationData = format.initializationData,
        isAdts = format.containerMimeType == ADTS_CONTAINER_MIME
    )

    /**
     * Zero and negative values, including Media3's NO_VALUE, count as missing and fail.
     */
    private fun requireKnown(value: Int, name: String): Int =
        value.takeIf { it > 0 } ?: throw IllegalArgumentException("Audio $name is missing")
}
