/*
 * Lets a caller steer decoder plan selection, admission, publishing and per-attempt tracking;
 * every member has a no-op default, so NONE needs no overrides.
 */
package link.roadio.riff.indexer.core.ipc.reliable

interface DecoderAttemptObserver {

    /** Returns no selection by default. */
    fun select(
        decoderHint: Long,
        workload: DecoderWorkload,
        maximumAccessUnits: Int = DECODER_MAX_ACCESS_UNITS,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderSelection? = null

    fun admit(decoderHint: Long, plan: DecoderPlan, passed: Boolean) = Unit

    val ownsPlans: Boolean get() = false

    fun publish(decoderHint: Long, calibrated: DecoderPlan): DecoderPlan = calibrated

    /**
     * Returning null makes withDecoderAttempt skip the action; the default lease ignores every
     * callback.
     */
    fun begin(work: DecoderWork): DecoderAttemptLease? = DecoderAttemptLease { }

    companion object {
        val NONE: DecoderAttemptObserver = object : DecoderAttemptObserver {}
    }
}
