/*
 * Picks how many units a decoder batch should use, from 1 to 64, by keeping per-size evidence and
 * promoting a size only when its record beats the current working size. Callers feed outcomes
 * through completedWindow, observed, succeeded, recovered and processDied. They ask probeDue when
 * to try another size, challenger for which size, and workingFor or accepts for what may run now.
 * Each size's cost statistics live in clockCosts, keyed by units, so a map passed in keeps those
 * costs. Failure risk is compared with Wilson upper bounds on the failure rates, with deaths
 * weighed before errors.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import kotlin.math.sqrt

internal class DecoderBatchPolicy(
    private val clockCosts: MutableMap<Int, DecoderWindowCosts> = mutableMapOf()
) {
    /**
     * Evidence for one batch size; results holds one entry per distinct source, so results.size
     * serves as the trial count in every risk comparison.
     */
    private class Arm(val costs: DecoderWindowCosts) {
        val results: MutableMap<DecoderSourceStamp, Result> = linkedMapOf()
        var completedWindows: Long = 0L
        var windowElapsedNanos: Long = 0L
        var windowAudioUs: Long = 0L
        var outsideProbes: Long = 0L
        /**
         * Only incremented by processDied and reported by state, separately from the per-source
         * recoveredDeaths.
         */
        var processDeaths: Int = 0
        var recoveredDeaths: Int = 0
        var recoveredErrors: Int = 0
        var recoveryNanos: Long = 0L

        val hasFailures: Boolean
            get() = recoveredDeaths > 0 || recoveredErrors > 0

        /**
         * Negative means this arm is less risky. Deaths decide first, and errors are compared only
         * when the death comparison ties.
         */
        fun riskAgainst(other: Arm): Int {
            compareFailures(recoveredDeaths, other.recoveredDeaths, other.results.size)
                .takeIf { it != 0 }
                ?.let { return it }
            return compareFailures(recoveredErrors, other.recoveredErrors, other.results.size)
        }

        private fun compareFailures(failures: Int, otherFailures: Int, otherTrials: Int): Int {
            // When either side has no failures, only presence counts: an arm with failures ranks
            // above one without, and two clean arms tie.
            if (failures == 0 || otherFailures == 0) return (failures > 0).compareTo(otherFailures > 0)
            return wilsonUpper(failures, results.size).compareTo(wilsonUpper(otherFailures, otherTrials))
        }

        // Upper bound of the Wilson score interval for the failure rate.
        private fun wilsonUpper(failures: Int, trials: Int): Double {
            // With no trials, the worst possible rate is assumed.
            if (trials == 0) return 1.0
            val n = trials.toDouble()
            val p = failures / n
            val z2 = RISK_Z * RISK_Z
            // Example: 1 failure in 10 trials gives p = 0.1 and z² ≈ 2.706, so (0.1 + 0.135 +
            // 0.207) / 1.271 ≈ 0.348.
            return (
                p + z2 / (2.0 * n) +
                    RISK_Z * sqrt((p * (1.0 - p) + z2 / (4.0 * n)) / n)
                ) / (1.0 + z2 / n)
        }
    }

    private enum class Result { CLEAN, RECOVERED_ERROR, RECOVERED_DEATH }

    /**
     * Indexed directly by units, so units must lie in 0..64 or the lookup throws.
     */
    private val arms = Array<Arm?>(DECODER_MAX_ACCESS_UNITS + 1) { null }
    private var working = 2
    private var decisions = 0L
    private var nextProbeAt = 0L
    private var probes = 0L
    private var totalProbes = 0L

    /**
     * Creates the arm on first touch, so canProbe and challenger also add arms that later show up
     * in state().
     */
    private fun evidence(units: Int): Arm =
        arms[units] ?: Arm(clockCosts.getOrPut(units) { DecoderWindowCosts() })
            .also { arms[units] = it }

    /**
     * Reported only for a size above 1 with no recovered failures and at least two sources and two
     * cost samples.
     */
    fun testedWorkingSize(): DecoderStartingSize? {
        val arm = arms[working] ?: return null
        return if (
            working != 1 &&
            !arm.hasFailures &&
            arm.results.size >= 2 &&
            arm.costs.size >= 2
        ) DecoderStartingSize(working, arm.results.size) else null
    }

    fun hasFailures(units: Int): Boolean = arms[units]?.hasFailures == true

    /**
     * Size 1 is always allowed; any other size must be no riskier than the working size.
     */
    fun accepts(units: Int): Boolean =
        units == 1 || canProbe(units, working)

    private fun canProbe(units: Int, incumbent: Int): Boolean {
        val arm = evidence(units)
        return if (incumbent == 1) !arm.hasFailures
        else arm.riskAgainst(evidence(incumbent)) <= 0
    }

    /**
     * Leaves working unchanged; it only picks a fallback when working exceeds maximum.
     */
    fun workingFor(maximum: Int): Int {
        if (working <= maximum) return working
        cleanAlternative(maximum)?.let { return it }
        return if (maximum < 2 || evidence(2).hasFailures) {
            1
        } else {
            2
        }
    }

    // Probes are spaced further apart the more of them run without a promotion.
    fun probeDue(incumbent: Int): Boolean {
        decisions += 1L
        // A probe needs at least two cost samples for the incumbent. Every call counts as a
        // decision, even a refused one.
        if (decisions < nextProbeAt || evidence(incumbent).costs.size < 2) return false
        probes += 1L
        totalProbes += 1L
        // After promote, the first probe may come two decisions later. Intervals then stay at 2
        // until the third probe, which waits 3, and keep growing by one.
        val interval = maxOf(2L, probes)
        nextProbeAt = decisions + interval + 1L
        return true
    }

    fun challenger(
        maximum: Int,
        incumbent: Int,
        admissionCosts: Map<Int, Double>,
        nominee: Int?
    ): Int {
        val candidates = (2..maximum)
            .filter { canProbe(it, incumbent) }
        // A nominee with fewer than two results is tried before any cost comparison.
        if (nominee != null && nominee in candidates && nominee != incumbent &&
            evidence(nominee).results.size < 2
        ) return nominee

        val incumbentCosts = evidence(incumbent).costs
        // Sizes with a single result whose mean cost already beats the incumbent's bound(-1) are
        // retried first, cheapest mean first.
        val retry = candidates.filter {
            val arm = evidence(it)
            it != incumbent &&
                arm.results.size == 1 &&
                arm.costs.size > 0 &&
                incumbentCosts.size >= 2 &&
                arm.costs.mean < incumbentCosts.bound(-1)
        }
        retry.minWithOrNull(
            compareBy<Int> { evidence(it).costs.mean }
        )?.let { return it }

        // Unknown sizes get negative infinity, so sizes with no estimate rank first.
        val ranked = candidates.sortedWith(
            compareBy<Int> { challengerEstimate(admissionCosts, it) }.thenBy { it }
        )
        // On every fifth probe, counted only by probeDue, the least-visited size outside the
        // shortlist is picked so distant sizes keep getting tried.
        ranked.drop(SHORTLIST_SIZE).filter { it != incumbent }.takeIf { it.isNotEmpty() }
            ?.takeIf { totalProbes % 5L == 0L }
            ?.minWithOrNull(compareBy<Int> { evidence(it).outsideProbes }.thenBy { it })
            ?.let { selected ->
                evidence(selected).outsideProbes += 1L
                return selected
            }

        // Single-result sizes win ties on bound(-1). With no other candidate, the incumbent is
        // returned.
        return ranked
            .take(SHORTLIST_SIZE)
            .filter { it != incumbent }
            .minWithOrNull(
                compareBy<Int> { evidence(it).costs.bound(-1) }
                    .thenByDescending { evidence(it).results.size == 1 }
                    .thenBy { challengerEstimate(admissionCosts, it) }
                    .thenBy { it }
            ) ?: incumbent
    }

    private fun challengerEstimate(admissionCosts: Map<Int, Double>, units: Int): Double =
        clockCosts[units]?.takeIf { it.size > 0 }?.mean
            ?: admissionCosts[units]
            ?: Double.NEGATIVE_INFINITY

    private fun cleanAlternative(maximum: Int): Int? =
        (2..maximum)
            .filter {
                // Reads the array directly, so sizes never touched are skipped rather than
                // created.
                val arm = arms[it]
                arm != null && !arm.hasFailures &&
                    arm.results.size >= 2 &&
                    arm.costs.size >= 2
            }
            .minWithOrNull(
                compareBy<Int> { evidence(it).costs.bound(1) }
                    .thenBy { evidence(it).costs.mean }
                    .thenBy { it }
            )

    private fun promote(units: Int) {
        working = units
        probes = 0L
        // Resetting probes restarts the short probe spacing for the new working size.
        nextProbeAt = decisions + 2L
    }

    fun completedWindow(units: Int, measurement: DecoderMeasurement) {
        evidence(units).apply {
            completedWindows += 1L
            windowElapsedNanos += measurement.elapsedNanos
            windowAudioUs += measurement.audioDurationUs
        }
    }

    fun processDied(units: Int) { evidence(units).processDeaths += 1 }

    fun observed(units: Int, sample: DecoderSample) { evidence(units).costs.add(sample.cost) }

    fun succeeded(units: Int, source: DecoderSourceStamp) {
        val arm = evidence(units)
        // A source already marked as recovered keeps that mark. A repeat success for a clean
        // source falls through to the promotion check.
        if (arm.results.putIfAbsent(source, Result.CLEAN).let { it != null && it != Result.CLEAN }) return
        if (units == 1 || units == working ||
            arm.results.size < 2 ||
            arm.costs.size < 2 || !canProbe(units, working)
        ) return
        val incumbent = evidence(working)
        // Promotes when the incumbent is size 1, when this size is strictly less risky, or when
        // its bound(1) is below the incumbent's bound(-1).
        if (working == 1 || arm.riskAgainst(incumbent) < 0 ||
            arm.costs.bound(1) < incumbent.costs.bound(-1)
        ) promote(units)
    }

    fun recovered(
        units: Int,
        source: DecoderSourceStamp,
        processDied: Boolean,
        elapsedNanos: Long
    ) {
        val result = if (processDied) Result.RECOVERED_DEATH else Result.RECOVERED_ERROR
        val arm = evidence(units)
        val previous = arm.results[source]
        // A death is final for a source. An earlier error is replaced, so its error count is taken
        // back before the new result is counted.
        if (previous == result || previous == Result.RECOVERED_DEATH) return
        arm.results[source] = result
        if (previous == Result.RECOVERED_ERROR) arm.recoveredErrors -= 1
        if (processDied) arm.recoveredDeaths += 1
        else arm.recoveredErrors += 1
        // Time is added on every recorded change, including an error upgraded to a death.
        arm.recoveryNanos += elapsedNanos
        // A failure on the working size demotes at once, to the best clean size up to 64 or else
        // to 1.
        if (units == working) promote(cleanAlternative(DECODER_MAX_ACCESS_UNITS) ?: 1)
    }

    /**
     * Only sizes that have an arm appear, each tagged with its array index as units.
     */
    fun state(): DecoderPolicyState = DecoderPolicyState(
        working,
        arms.mapIndexedNotNull { units, arm ->
            arm?.let {
                DecoderArmEvidence(
                    units,
                    it.completedWindows,
                    it.windowElapsedNanos,
                    it.windowAudioUs,
                    it.results.size,
                    it.costs.count,
                    it.processDeaths,
                    it.recoveredDeaths,
                    it.recoveredErrors,
                    it.recoveryNanos
                )
            }
        }
    )

    private companion object {
        const val RISK_Z = 1.645
        const val SHORTLIST_SIZE = 4
    }
}
