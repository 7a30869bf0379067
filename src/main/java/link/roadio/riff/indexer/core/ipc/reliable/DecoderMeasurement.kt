/*
 * Records one decode's elapsed nanoseconds and audio microseconds, both required positive.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderMeasurement(
    val elapsedNanos: Long,
    val audioDurationUs: Long,
) {
    init {
        require(elapsedNanos > 0 && audioDurationUs > 0)
    }
}
