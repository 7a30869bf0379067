/*
 * Helpers for configuring an Android MediaCodec audio decoder from a decoder plan and for
 * digesting its output. They copy buffer metadata, build a rate, channel and encoding signature,
 * and translate extractor sample flags into codec input flags. Output is hashed by streaming each
 * buffer's region through a scratch array.
 */
package link.roadio.riff.indexer.android.level2

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import java.nio.ByteBuffer
import link.roadio.riff.indexer.core.ipc.reliable.DecoderInputApi
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan
import link.roadio.riff.storage.hash.Xxh3Stream

/**
 * The result is a new BufferInfo, so it keeps its values when the codec reuses the original.
 */
internal fun MediaCodec.BufferInfo.copy(): MediaCodec.BufferInfo =
    MediaCodec.BufferInfo().also { it.set(offset, size, presentationTimeUs, flags) }

/**
 * A format with 44100 Hz, 2 channels and no encoding key yields "44100:2:2", because 16-bit PCM is
 * assumed.
 */
internal fun pcmSignature(format: MediaFormat): String =
    listOf(
        format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
            format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT,
    ).joinToString(":")

/**
 * Works on a copy of the input format. The maximum input size is raised to at least the plan's
 * encoded size and never lowered.
 */
internal fun configuredDecoderFormat(input: MediaFormat, plan: DecoderPlan): MediaFormat =
    MediaFormat(input).apply {
        setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            maxOf(if (containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0,
                plan.maxEncodedBytes),
        )
        // The batching keys are set only when the plan asks for the platform API and the device is
        // on API 35 or later.
        if (plan.batchApi == DecoderInputApi.PLATFORM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setInteger("buffer-batch-max-output-size", PLATFORM_MAX_OUTPUT_BYTES)
            setInteger("buffer-batch-threshold-output-size", PLATFORM_OUTPUT_THRESHOLD_BYTES)
        }
    }

/**
 * Only the sync and partial-frame bits are carried across, and every other extractor flag is
 * dropped.
 */
internal fun codecInputFlags(sampleFlags: Int): Int =
    (if (sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) or
        if (sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) MediaCodec.BUFFER_FLAG_PARTIAL_FRAME else 0

// Output batching sizes requested from platform decoders on API 35 and later.
private const val PLATFORM_OUTPUT_THRESHOLD_BYTES = 256 * 1024
private const val PLATFORM_MAX_OUTPUT_BYTES = 1024 * 1024

/**
 * Each non-empty region is read from a duplicate of the buffer, so the source's own position and
 * limit stay unchanged. The scratch array must be non-empty, otherwise the loop makes no progress.
 */
private fun digestOutput(
    source: java.nio.ByteBuffer,
    infos: List<MediaCodec.BufferInfo>,
    digest: Xxh3Stream,
    scratch: ByteArray,
) {
    infos.filter { it.size > 0 }.forEach { info ->
        source.duplicate().apply {
            position(info.offset)
            limit(info.offset + info.size)
        }.let { data ->
            while (data.hasRemaining()) {
                // A 100,000-byte region with 65,536 bytes of scratch is hashed as 65,536 bytes and
                // then 34,464 bytes.
                val bytes = minOf(data.remaining(), scratch.size)
                data.get(scratch, 0, bytes)
                digest.update(scratch, 0, bytes)
            }
        }
    }
}
