/*
 * One callback from an asynchronous MediaCodec, queued for the decoding thread: an input buffer to
 * fill, output buffers with their infos, a new output format, or an error.
 */
package link.roadio.riff.indexer.android.level2

import android.media.MediaCodec
import android.media.MediaFormat

internal sealed class CodecEvent {
    data class Input(val index: Int) : CodecEvent()
    data class Buffer(val index: Int, val infos: List<MediaCodec.BufferInfo>) : CodecEvent()
    data class Format(val format: MediaFormat) : CodecEvent()
    data class Error(val error: Throwable) : CodecEvent()
}
