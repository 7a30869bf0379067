/*
 * Wraps an outer attempt observer so that plan selection, publishing and admission go only to a
 * shared window controller, while each attempt lease passes every event to the outer lease first
 * and then to the controller. One failure map and one controller serve every observer this
 * instance creates, so attempts from different sources influence each other through the same
 * windows. A failed production attempt is kept until a matching single-unit success, a
 * cancellation or a clear() removes it.
 */
package link.roadio.riff.indexer.core.ipc.reliable

/**
 * Runs decoder attempts without a remote broker, routing plan selection and attempt tracking
 * through a local window controller and remembering failed production attempts so a later
 * success can be recorded as their recovery.
 */
internal class StandaloneDecoderAttempts {
    private val windows = DecoderWindowController()
    /**
     * Keyed by the first three source entries and holding at most one remembered failed multi-unit
     * production attempt per key; finish() reads and writes it while holding the controller's monitor.
     */
    private val failed = LinkedHashMap<List<String>, ActiveDecoderAttempt>()

    fun observer(source: List<String>, outer: DecoderAttemptObserver): DecoderAttemptObserver =
        object : DecoderAttemptObserver {
            override val ownsPlans: Boolean = true

            override fun select(
                decoderHint: Long,
                workload: DecoderWorkload,
                maximumAccessUnits: Int,
                parallelism: Int,
            ): DecoderSelection? = windows.select(
                decoderHint,
                workload,
                source,
                windows.isSingle(source),
                maximumAccessUnits,
                parallelism,
            )

            override fun publish(decoderHint: Long, calibrated: DecoderPlan): DecoderPlan =
                windows.publish(decoderHint, calibrated)

            override fun admit(decoderHint: Long, plan: DecoderPlan, passed: Boolean) {
                windows.admit(decoderHint, plan, passed)
            }

            override fun begin(work: DecoderWork): DecoderAttemptLease? {
                // The controller is checked before the outer observer, so a denied attempt never
                // opens an outer lease; either refusal yields null.
                if (!windows.permits(work, source, windows.isSingle(source))) return null
                val lease = outer.begin(work) ?: return null
                // Built at begin so its start time reflects when the attempt began; it is only
                // retained if the attempt fails.
                val active = ActiveDecoderAttempt(
                    reference = "standalone",
                    work = work,
                    startedNanos = System.nanoTime(),
                )
                return object : DecoderAttemptLease {
                    override fun observed(sample: DecoderSample) {
                        lease.observed(sample)
                        // Sample and window updates hold the controller's monitor; the last
                        // argument is true when the source is not single.
                        synchronized(windows) {
                            windows.observed(work, sample, !windows.isSingle(source))
                        }
                    }

                    override fun windowCompleted(slot: Int, measurement: DecoderMeasurement) {
                        lease.windowCompleted(slot, measurement)
                        synchronized(windows) { windows.completedWindow(work, measurement) }
                    }

                    override fun finish(outcome: DecoderAttemptOutcome) {
                        // With no measurement, a production success returns before
                        // windows.succeeded, so nothing is recorded for it.
                        finish(outcome, measurement = null)
                    }

                    override fun finish(
                        outcome: DecoderAttemptOutcome,
                        measurement: DecoderMeasurement?,
                    ) {
                        // The outer lease is always told first, before any early return below.
                        lease.finish(outcome, measurement)
                        // A source of five entries shares its key with any other source that has
                        // the same first three; a shorter list is used whole.
                        val key = source.take(3)
                        synchronized(windows) { when (outcome) {
                            DecoderAttemptOutcome.SUCCESS -> {
                                if (!work.phase.isProduction) return
                                // Matches only when this work equals the failed work with
                                // accessUnits set to 1, e.g. a failure at 8 units followed by a
                                // retry at 1 with everything else equal.
                                val remembered = failed[key]?.takeIf {
                                    work == it.work.copy(accessUnits = 1)
                                }
                                // Without a measurement the remembered failure stays in the map.
                                val finalMeasurement = measurement ?: return
                                // The last argument is true only when no remembered failure
                                // matched.
                                windows.succeeded(work, source, finalMeasurement, remembered == null)
                                if (remembered != null) {
                                    failed.remove(key)
                                    windows.recovered(
                                        failed = remembered,
                                        successful = work,
                                        source = source,
                                        completedNanos = System.nanoTime(),
                                        measurement = finalMeasurement,
                                    )
                                }
                            }
                            DecoderAttemptOutcome.FAILURE -> {
                                windows.failed(work, source, processDied = false)
                                if (work.phase.isProduction) {
                                    // A failure above one unit replaces any entry for the key; a
                                    // failure at one unit or less drops it, so a failed
                                    // single-unit retry ends the pending recovery.
                                    if (work.accessUnits > 1) failed[key] = active else failed.remove(key)
                                }
                            }
                            DecoderAttemptOutcome.CANCELLED -> {
                                if (work.phase.isProduction) failed.remove(key)
                            }
                        } }
                    }
                }
            }
        }

    /**
     * Resets the controller and forgets every remembered failure.
     */
    fun clear() {
        windows.clear()
        failed.clear()
    }
}
