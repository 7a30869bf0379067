/*
 * Records one timed decode run and converts it to and from a fixed list of twelve strings in
 * declaration order; construction rejects inconsistent timings and counts.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderSample(
    val kind: DecoderSampleKind,
    val slot: Int,
    val parallelism: Int,
    val requestedUnits: Int,
    val startedNanos: Long,
    val finishedNanos: Long,
    val codecNanos: Long,
    val pcmDurationUs: Long,
    val submittedUnits: Long,
    val batches: Long,
    val largestBatch: Int,
    val reused: Boolean,
) {
    init {
        // Slot must index within parallelism, which is capped at three.
        require(parallelism in 1..3 && slot in 0 until parallelism)
        // Codec time must be positive and fit inside the started-to-finished window.
        require(startedNanos >= 0 && finishedNanos > startedNanos && codecNanos in 1..(finishedNanos - startedNanos))
        require(pcmDurationUs > 0 && requestedUnits in 1..DECODER_MAX_ACCESS_UNITS)
        // The largest batch can exceed neither requested nor submitted units, and batches cannot
        // exceed submitted units.
        require(largestBatch in 1..requestedUnits && batches in 1..submittedUnits && largestBatch <= submittedUnits)
    }

    /**
     * Codec nanoseconds per microsecond of PCM; e.g. 2,000,000 ns over 1,000,000 us gives 2.0.
     */
    val cost: Double
        get() = codecNanos.toDouble() / pcmDurationUs

    /**
     * This order must match the indices read in fromFields.
     */
    internal fun fields(): List<String> =
        listOf(
            kind.name, slot.toString(), parallelism.toString(), requestedUnits.toString(),
            startedNanos.toString(), finishedNanos.toString(), codecNanos.toString(),
            pcmDurationUs.toString(), submittedUnits.toString(), batches.toString(),
            largestBatch.toString(), reused.toString(),
        )

    companion object {
        const val FIELD_COUNT = 12

        // Parses in fields() order; a bad number, an unknown kind or a flag other than exactly
        // true/false throws, and the init checks still apply.
        fun fromFields(f: List<String>): DecoderSample {
            require(f.size == FIELD_COUNT)
            return DecoderSample(
                kind = DecoderSampleKind.valueOf(f[0]),
                slot = f[1].toInt(),
                parallelism = f[2].toInt(),
                requestedUnits = f[3].toInt(),
                startedNanos = f[4].toLong(),
                finishedNanos = f[5].toLong(),
                codecNanos = f[6].toLong(),
                pcmDurationUs = f[7].toLong(),
                submittedUnits = f[8].toLong(),
                batches = f[9].toLong(),
                largestBatch = f[10].toInt(),
                reused = f[11].toBooleanStrict(),
            )
        }
    }
}
