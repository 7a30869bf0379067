/*
 * Wraps a native ReplayGain analyzer behind an opaque handle that the constructor creates and
 * `close` frees. Audio enters as interleaved float frames through `add`, or as raw decoder PCM in
 * a direct buffer through `addPcm`. `finish` returns the result for one analyzer, and
 * `finishMultiple` combines several analyzers. Call these only after all audio has been added and
 * before `close`, because `close` sets the handle to zero.
 */
package link.roadio.riff.indexer.android.replaygain

import android.media.AudioFormat
import java.nio.ByteBuffer

class ReplayGainNativeAnalyzer(
    private val channels: Int,
    sampleRate: Int,
) : AutoCloseable {
    /**
     * A zero handle means native creation failed, so the constructor throws instead of keeping an
     * unusable object.
     */
    private var handle: Long = nativeCreate(channels, sampleRate).also { check(it != 0L) }

    fun add(samples: FloatArray) {
        val handle = handle
        // Only whole frames are accepted. For example, 1024 stereo floats give 512 frames, while
        // 1023 floats fail the check.
        check(handle != 0L && samples.size % channels == 0)
        nativeAdd(handle, samples, samples.size / channels)
    }

    fun addPcm(buffer: ByteBuffer, byteOffset: Int, frames: Int, pcmEncoding: Int) {
        val handle = handle
        check(handle != 0L && buffer.isDirect)
        require(byteOffset >= 0 && frames >= 0)
        // The range is computed in Long so the product cannot overflow Int. For example, 100
        // stereo 16-bit frames at offset 0 need 400 bytes of capacity.
        require(
            byteOffset.toLong() + frames.toLong() * channels * pcmBytesPerSample(pcmEncoding) <=
                buffer.capacity(),
        )
        nativeAddPcm(handle, buffer, byteOffset, frames, pcmEncoding)
    }

    fun finish(): Double = nativeFinish(handle)

    internal fun handle(): Long = handle.also { check(it != 0L) }

    override fun close() {
        if (handle != 0L) nativeDestroy(handle)
        // Zeroing the handle makes a second `close` do nothing.
        handle = 0L
    }

    companion object {
        init {
            // The native library loads when the class initialises, which happens before any native
            // call.
            System.loadLibrary("riff_replay_gain")
        }

        fun finishMultiple(
            analyzers: List<ReplayGainNativeAnalyzer>,
        ): Double {
            require(analyzers.isNotEmpty())
            // Each `handle()` call throws if that analyzer was already closed.
            return analyzers.first().nativeFinishMultiple(
                analyzers.map { it.handle() }.toLongArray(),
            )
        }

        fun pcmBytesPerSample(pcmEncoding: Int): Int = when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_16BIT -> 2
            // Float and 32-bit integer PCM map to 4 bytes per sample, and packed 24-bit PCM maps
            // to 3.
            AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            else -> throw IllegalArgumentException("Unsupported decoder PCM encoding: $pcmEncoding")
        }
    }

    private external fun nativeCreate(channels: Int, sampleRate: Int): Long
    private external fun nativeAdd(handle: Long, samples: FloatArray, frames: Int)
    private external fun nativeAddPcm(
        handle: Long,
        buffer: ByteBuffer,
        byteOffset: Int,
        frames: Int,
        pcmEncoding: Int,
    )
    private external fun nativeFinish(handle: Long): Double
    private external fun nativeFinishMultiple(handles: LongArray): Double
    private external fun nativeDestroy(handle: Long)
}
