package link.roadio.riff.indexer.android.level1

/**
 * Identity of an admitted track.
 *
 * @property decoderHint Decoder-backed hint.
 * @property durationUs Optional decoder duration in microseconds.
 */
data class AdmittedAudio(
    val decoderHint: Long,
    val durationUs: Long? = null,
)
