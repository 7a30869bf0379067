/*
 * Pairs a DecoderSample with a MediaFormat and a Long byte count in one immutable value.
 */
package link.roadio.riff.indexer.android.level2

import android.media.MediaFormat
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSample

internal data class PcmDecodeResult(
    val sample: DecoderSample,
    val format: MediaFormat,
    val bytes: Long,
)
