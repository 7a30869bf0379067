/*
 * Tracks, per decoder hint, how many access units can safely be batched into one decoder call and
 * picks a batch size for each file. `publish` must create a cohort before `select`, `admit` or
 * `state` have anything to work on. `select` raises the admitted size one step at a time through
 * trial selections that `admit` later confirms or caps. Otherwise it lets a per-workload
 * `DecoderBatchPolicy` choose within the admitted size. The `failed`, `observed`, `succeeded`,
 * `completedWindow` and `recovered` callbacks feed caps, samples and learner updates back into
 * that state, and `clear` discards all of it.
 */
package link.roadio.riff.indexer.core.ipc.reliable

internal class DecoderWindowController {
    /**
     * Groups samples and trial caps by hint, codec and input API, so work whose API differs from
     * the cohort's base plan keeps its own entries.
     */
    private data class Key(
        val hint: Long,
        val codec: String,
        val api: DecoderInputApi,
    )

    /**
     * `admitted` is the largest batch size confirmed by `admit`. It starts at 1 because the base
     * plan published through `publish` is always single-unit.
     */
    private class Cohort(val base: DecoderPlan) {
        var admitted = 1
        /**
         * Keyed by parallelism, and each inner map is handed to every learner built for that
         * parallelism, so contexts with different workloads share production costs.
         */
        val productionCosts = mutableMapOf<Int, MutableMap<Int, DecoderWindowCosts>>()
        /**
         * Keyed by the pair of parallelism and requested units.
         */
        val admissionCosts = mutableMapOf<Pair<Int, Int>, DecoderWindowCosts>()
        /**
         * Per-file ceiling for the LEGACY API, which `select` only ever lowers.
         */
        val fileCaps = mutableMapOf<DecoderSourceStamp, Int>()
        val contexts = mutableMapOf<Pair<DecoderWorkload, Int>, Context>()
    }

    /**
     * `nominee` is an optional starting size borrowed from another context's tested size.
     */
    private class Context(
        startingUnits: Int?,
        val learner: DecoderBatchPolicy,
    ) {
        val nominee = startingUnits
        /**
         * Holds the trial size handed to a file that `select` has not yet resolved.
         */
        val pendingAdmissions = mutableMapOf<DecoderSourceStamp, Int>()
        val files = mutableMapOf<DecoderSourceStamp, Int>()
    }

    private val cohorts = mutableMapOf<Long, Cohort>()
    private val samples = mutableMapOf<Key, ArrayDeque<DecoderSample>>()
    private val sampleCounts = mutableMapOf<Key, MutableMap<DecoderSampleKind, Long>>()
    /**
     * Files that must run single-unit from now on, whatever the cohort has admitted.
     */
    private val singleFiles = mutableSetOf<DecoderSourceStamp>()
    /**
     * Upper bound for trials per key, lowered by failed admissions or calibration crashes and
     * never raised.
     */
    private val trialCaps = mutableMapOf<Key, Int>()

    /**
     * Builds the stamp from the first three entries only, so a source list needs at least three
     * elements.
     */
    private fun stamp(source: List<String>): DecoderSourceStamp =
        DecoderSourceStamp(source[0], source[1], source[2])

    private fun key(work: DecoderWork): Key =
        Key(work.decoderHint, work.codecName, work.api)

    private fun key(hint: Long, plan: DecoderPlan): Key =
        Key(hint, plan.codecName, plan.batchApi)

    /**
     * Compares two plans as if both were single-unit, so they may differ only in `maxAccessUnits`.
     */
    private fun compatible(first: DecoderPlan, second: DecoderPlan): Boolean =
        first.copy(maxAccessUnits = 1) == second.copy(maxAccessUnits = 1)

    /**
     * Creates one context per workload and parallelism pair, on first use.
     */
    private fun context(cohort: Cohort, workload: DecoderWorkload, parallelism: Int): Context =
        cohort.contexts.getOrPut(workload to parallelism) {
            // Only FULL_LOUDNESS borrows a starting size. It picks the tested size within
            // `admitted` that no context has failures at, preferring the most tested files and, on
            // a tie, the fewest units.
            val neighbor = if (workload != DecoderWorkload.FULL_LOUDNESS) {
                null
            } else {
                cohort.contexts.values
                    .mapNotNull { it.learner.testedWorkingSize() }
                    .filter { it.accessUnits <= cohort.admitted }
                    .filter { candidate ->
                        cohort.contexts.values.none { it.learner.hasFailures(candidate.accessUnits) }
                    }
                    .minWithOrNull(
                        compareByDescending<DecoderStartingSize> { it.testedFiles }
                            .thenBy { it.accessUnits },
                    )
            }
            Context(
                startingUnits = neighbor?.accessUnits,
                learner = DecoderBatchPolicy(
                    cohort.productionCosts.getOrPut(parallelism) { mutableMapOf() },
                ),
            )
        }

    fun isSingle(source: List<String>): Boolean =
        stamp(source) in singleFiles

    fun select(
        hint: Long,
        workload: DecoderWorkload,
        source: List<String>,
        single: Boolean,
        maximumAccessUnits: Int,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderSelection? {
        // The 1..64 range matches the default ceiling of 64 used for non-LEGACY APIs and missing
        // caps.
        require(maximumAccessUnits in 1..DECODER_MAX_ACCESS_UNITS)
        require(parallelism in 1..3)
        fun selection(cohort: Cohort, units: Int, viaTrial: Boolean = false) =
            DecoderSelection(cohort.base.copy(maxAccessUnits = units), viaTrial)
        val cohort = cohorts[hint] ?: return null
        val file = stamp(source)
        // With LEGACY the merge keeps the smallest cap ever requested for the file. For example,
        // requests of 16, then 8, then 32 leave the cap at 8.
        val limit = if (cohort.base.batchApi != DecoderInputApi.LEGACY) {
            DECODER_MAX_ACCESS_UNITS
        } else {
            cohort.fileCaps.merge(file, maximumAccessUnits, ::minOf)!!
        }
        // A file that must run single-unit gets the unchanged base plan, which `publish`
        // guarantees holds one access unit.
        if (single || file in singleFiles || cohort.base.batchApi == DecoderInputApi.SINGLE) {
            return DecoderSelection(cohort.base, false)
        }
        val trialCeiling = minOf(trialCaps[key(hint, cohort.base)] ?: DECODER_MAX_ACCESS_UNITS, limit)
        // A ceiling below 2 leaves no room for batching.
        if (trialCeiling < 2) {
            return DecoderSelection(cohort.base, false)
        }

        val context = context(cohort, workload, parallelism)
        // Reuses the size chosen earlier for this file while it still fits the ceiling and the
        // learner still accepts it.
        context.files[file]
            ?.takeIf { it <= trialCeiling && context.learner.accepts(it) }
            ?.let { return selection(cohort, it) }
        val pending = context.pendingAdmissions[file]
        // Resends the outstanding trial until `admit` raises `admitted` to it, provided it is
        // still within the ceiling.
        if (pending != null && pending > cohort.admitted && pending <= trialCeiling) {
            return selection(cohort, pending, viaTrial = true)
        }

        val currentWorking = context.learner.workingFor(trialCeiling)
        // With a pending trial, a probe is due only when that trial was above 2. Otherwise the
        // learner decides.
        val probeDue = pending?.let { it > 2 } ?: context.learner.probeDue(currentWorking)
        // Starts the next trial one step above `admitted`. For example, admitted 3 with ceiling 8
        // yields a trial of 4, recorded as pending for this file.
        if (pending == null && cohort.admitted < trialCeiling &&
            (cohort.admitted < currentWorking || probeDue)
        ) {
            val units = cohort.admitted + 1
            context.pendingAdmissions[file] = units
            return selection(cohort, units, viaTrial = true)
        }

        context.pendingAdmissions.remove(file)
        // The learner is limited to sizes that are both admitted and under the trial ceiling.
        val learningCeiling = minOf(trialCeiling, cohort.admitted)
        val working = context.learner.workingFor(learningCeiling)
        // The challenger receives this parallelism's mean admission costs keyed by unit count.
        val chosen = if (!probeDue) {
            working
        } else {
            // The nominee is dropped once any context has seen failures at that size.
            context.learner.challenger(
                learningCeiling,
                working,
                cohort.admissionCosts
                    .filterKeys { it.first == parallelism }
                    .mapKeys { it.key.second }
                    .mapValues { it.value.mean },
                context.nominee.takeIf { it == null || cohort.contexts.values.none { context ->
                    context.learner.hasFailures(it)
                } },
            )
        }
        // The choice is remembered so later calls for the file take the reuse path above.
        context.files[file] = chosen
        return selection(cohort, chosen)
    }

    fun publish(hint: Long, initial: DecoderPlan): DecoderPlan {
        require(initial.maxAccessUnits == 1) {
            "Initialization must publish a single-AU configuration"
        }
        // If the hint already has a cohort, the new plan is ignored and the existing base is
        // returned.
        return cohorts[hint]?.base ?: Cohort(initial).also {
            cohorts[hint] = it
        }.base
    }

    fun admit(hint: Long, plan: DecoderPlan, passed: Boolean) {
        val cohort = requireNotNull(cohorts[hint])
        require(compatible(cohort.base, plan) && plan.batchApi != DecoderInputApi.SINGLE)
        val units = plan.maxAccessUnits
        require(units > 1)
        // A failure may not be reported for a size that is already admitted, and a repeated pass
        // is a no-op.
        if (units <= cohort.admitted) {
            require(passed) { "An acknowledged PCM admission cannot be overwritten" }
            return
        }
        // Sizes are confirmed strictly one step at a time.
        require(units == cohort.admitted + 1)
        if (passed) {
            require(units <= (trialCaps[key(hint, plan)] ?: DECODER_MAX_ACCESS_UNITS))
            cohort.admitted = units
        } else {
            // A failed trial caps future trials just below it. For example, a failure at 4 caps
            // trials at 3, so `select` stops trialing once admitted reaches 3.
            trialCaps.merge(key(hint, plan), units - 1, ::minOf)
        }
    }

    fun permits(work: DecoderWork, source: List<String>, single: Boolean): Boolean {
        if (work.accessUnits == 1) {
            return true
        }
        val cohort = cohorts[work.decoderHint] ?: return false
        if (single || key(work) != key(work.decoderHint, cohort.base)) {
            return false
        }
        // Calibration work may go one step past `admitted`, which is the trial being verified.
        val verifying = if (work.phase == DecoderWorkPhase.CALIBRATION) 1 else 0
        val verified = cohort.admitted + verifying
        val livenessCap = cohort.fileCaps[stamp(source)] ?: DECODER_MAX_ACCESS_UNITS
        return work.accessUnits <= minOf(trialCaps[key(work)] ?: DECODER_MAX_ACCESS_UNITS, verified, livenessCap)
    }

    fun failed(work: DecoderWork, source: List<String>, processDied: Boolean) {
        // Any multi-unit process death, or any multi-unit production failure, forces the file to
        // single-unit for every later `select`.
        if (work.accessUnits > 1 && (processDied || work.phase.isProduction)) {
            singleFiles += stamp(source)
        }
        if (processDied && work.phase.isProduction) {
            policy(work)?.processDied(work.accessUnits)
        }
        // A crash during calibration caps trials just below the crashed size, the same way a
        // failed `admit` does.
        if (processDied && work.phase == DecoderWorkPhase.CALIBRATION && work.accessUnits > 1) {
            trialCaps.merge(key(work), work.accessUnits - 1, ::minOf)
        }
    }

    /**
     * Returns a learner only for production work whose key matches the cohort's base plan, so
     * other work never reaches a policy.
     */
    private fun policy(work: DecoderWork): DecoderBatchPolicy? {
        if (!work.phase.isProduction) {
            return null
        }
        val cohort = cohorts[work.decoderHint] ?: return null
        if (key(work) != key(work.decoderHint, cohort.base)) {
            return null
        }
        return context(cohort, work.workload, work.parallelism).learner
    }

    fun observed(work: DecoderWork, sample: DecoderSample, ordinary: Boolean) {
        // Each sample kind must match the phase, unit count and parallelism of the work that
        // produced it.
        when (sample.kind) {
            DecoderSampleKind.REFERENCE -> require(
                work.phase == DecoderWorkPhase.CALIBRATION &&
                    work.accessUnits == 1 &&
                    sample.requestedUnits == 1 &&
                    sample.parallelism == 1,
            )
            DecoderSampleKind.ADMISSION -> require(
                work.phase == DecoderWorkPhase.CALIBRATION &&
                    work.accessUnits == sample.requestedUnits &&
                    sample.parallelism == work.parallelism,
            )
            DecoderSampleKind.PRIMING -> require(
                work.phase == DecoderWorkPhase.DECODE &&
                    sample.requestedUnits == 1 &&
                    sample.parallelism == work.parallelism,
            )
            DecoderSampleKind.PRODUCTION -> require(
                work.phase.isProduction &&
                    sample.requestedUnits == work.accessUnits &&
                    sample.parallelism == work.parallelism,
            )
        }
        val key = key(work)
        // Only the 32 most recent samples are kept per key.
        samples.getOrPut(key) { ArrayDeque() }.run {
            if (size == 32) {
                removeFirst()
            }
            addLast(sample)
        }
        // Counts are cumulative and keep growing after old samples leave the 32-entry buffer.
        val counts = sampleCounts.getOrPut(key) { mutableMapOf() }
        counts[sample.kind] = (counts[sample.kind] ?: 0) + 1
        // Samples and counts are recorded even without a matching cohort. Admission costs and
        // learner updates require one.
        val cohort = cohorts[work.decoderHint] ?: return
        if (key != key(work.decoderHint, cohort.base)) {
            return
        }
        if (sample.kind == DecoderSampleKind.ADMISSION) {
            cohort.admissionCosts
                .getOrPut(sample.parallelism to sample.requestedUnits) { DecoderWindowCosts() }
                .add(sample.cost)
        }
        // Only ordinary production samples are passed to the learner.
        if (ordinary && sample.kind == DecoderSampleKind.PRODUCTION) {
            policy(work)?.observed(work.accessUnits, sample)
        }
    }

    fun completedWindow(work: DecoderWork, measurement: DecoderMeasurement) {
        policy(work)?.completedWindow(work.accessUnits, measurement)
    }

    fun succeeded(
        work: DecoderWork,
        source: List<String>,
        measurement: DecoderMeasurement?,
        ordinary: Boolean,
    ) {
        // A success without a measurement changes nothing.
        if (measurement == null) {
            return
        }
        if (work.phase == DecoderWorkPhase.FULL_DECODE) {
            completedWindow(work, measurement)
        }
        if (ordinary) {
            policy(work)?.succeeded(work.accessUnits, stamp(source))
        }
    }

    fun recovered(
        failed: ActiveDecoderAttempt,
        successful: DecoderWork,
        source: List<String>,
        completedNanos: Long,
        measurement: DecoderMeasurement,
    ) {
        val work = failed.work
        // Counts only when the successful retry is the same work reduced to a single access unit.
        if (!work.phase.isProduction || successful != work.copy(accessUnits = 1)) {
            return
        }
        val attemptNanos = completedNanos - failed.startedNanos
        if (attemptNanos <= 0) {
            return
        }
        // Passes the larger of the wall time since the failed attempt started and the measured
        // elapsed time.
        policy(work)?.recovered(
            work.accessUnits,
            stamp(source),
            failed.processDied,
            maxOf(attemptNanos, measurement.elapsedNanos),
        )
    }

    fun state(
        hint: Long,
        workload: DecoderWorkload,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderTuningState? {
        val cohort = cohorts[hint] ?: return null
        // Builds a copied snapshot, using an empty policy state when the workload and parallelism
        // have no context yet.
        return DecoderTuningState(
            admittedAccessUnits = cohort.admitted,
            admissionLimit = trialCaps[key(hint, cohort.base)] ?: DECODER_MAX_ACCESS_UNITS,
            policy = cohort.contexts[workload to parallelism]?.learner?.state()
                ?: DecoderPolicyState(),
            samples = samples[key(hint, cohort.base)]?.toList().orEmpty(),
            sampleCounts = sampleCounts[key(hint, cohort.base)]?.toMap().orEmpty(),
        )
    }

    fun clear() {
        // Contexts and per-file caps live inside cohorts, so clearing cohorts discards them too.
        cohorts.clear()
        samples.clear()
        sampleCounts.clear()
        singleFiles.clear()
        trialCaps.clear()
    }
}
