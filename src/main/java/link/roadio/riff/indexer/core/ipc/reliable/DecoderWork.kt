/*
 * Describes one decoder job and rejects invalid combinations at construction through require,
 * which throws IllegalArgumentException.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderWork(
    val decoderHint: Long,
    val codecName: String,
    val api: DecoderInputApi,
    val accessUnits: Int,
    val phase: DecoderWorkPhase,
    val workload: DecoderWorkload = if (
        phase == DecoderWorkPhase.FULL_DECODE
    ) {
        /**
         * FULL_DECODE defaults to FULL_LOUDNESS, whose parallelism of 1 passes the last check;
         * other phases default to LOUDNESS_AI with 3.
         */
        DecoderWorkload.FULL_LOUDNESS
    } else {
        DecoderWorkload.LOUDNESS_AI
    },
    val parallelism: Int = workload.defaultParallelism,
) {
    init {
        require(codecName.length in
            1..256)
        require(accessUnits in
            1..DECODER_MAX_ACCESS_UNITS)
        require(
            api != DecoderInputApi.SINGLE ||
                accessUnits == 1
        )
        require(parallelism in
            1..3)
        // FULL_DECODE with an explicit workload other than FULL_LOUDNESS must also pass
        // parallelism 1, or construction throws.
        require(phase != DecoderWorkPhase.FULL_DECODE ||
            parallelism == 1)
    }
}
