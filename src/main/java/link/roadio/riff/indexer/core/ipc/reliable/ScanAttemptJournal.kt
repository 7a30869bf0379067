/*
 * Keeps one scan attempt per six-part source key, tracks which owners have died, and keeps a
 * shared DecoderWindowController up to date on decoder starts, samples, windows and outcomes. An
 * owner first calls begin to register a source and learns how strictly it may scan it. Then, for
 * stage "L2" sources only, it plans and publishes decoder windows, runs at most one decoder
 * operation at a time with beginDecoder, observeDecoder, completeDecoderWindow and finishDecoder,
 * and finally calls finish. When an owner dies, its attempts stay in the journal so that the next
 * begin on the same source is escalated from NORMAL to SINGLE, ISOLATE and then QUARANTINE.
 */
package link.roadio.riff.indexer.core.ipc.reliable

/**
 * Tracks scan attempts per source and decides how sources left behind by dead owners are recovered.
 */
class ScanAttemptJournal(private val nanoTime: () -> Long = System::nanoTime) {
    /**
     * Keyed by the attempt's source list, so a source has at most one attempt at a time, whoever
     * owns it.
     */
    private val attempts = LinkedHashMap<List<String>, ScanAttempt>()
    /**
     * An owner name stays here only while some attempt still belongs to it; finish and clear prune
     * names that have none left.
     */
    private val deadOwners = mutableSetOf<String>()
    private val windows = DecoderWindowController()

    @Synchronized
    fun ownerDied(owner: String) {
        // A repeated death report is a no-op, so windows.failed runs at most once per abandoned
        // decoder.
        if (!deadOwners.add(owner)) return
        attempts.values.filter { it.owner == owner }.forEach { attempt ->
            // Only a decoder that still had unfinished windows is kept and reported as failed.
            val decoder = attempt.decoder
                ?.takeIf { it.hasUnfinishedWindows }
                ?.copy(processDied = true)
            // The failure is reported with the third argument true; finishDecoder reports ordinary
            // failures with false.
            decoder?.let { windows.failed(it.work, attempt.source, true) }
            // A decoder without unfinished windows is dropped here, so decision falls back to one
            // access unit and yields ISOLATE.
            attempts[attempt.source] = attempt.copy(decoder = decoder)
        }
    }

    @Synchronized
    fun recover(): List<ScanAttempt> = attempts.values.filter { it.owner in deadOwners }

    @Synchronized
    fun recoverDecisions(): List<RecoveredScanAttempt> =
        recover().map { attempt -> RecoveredScanAttempt(attempt, decision(attempt)) }

    /**
     * Example: a dead owner's NORMAL attempt whose decoder had accessUnits 8 gives SINGLE; the
     * same attempt with no decoder gives ISOLATE; a DECODER_RETRY attempt gives ISOLATE; an
     * ISOLATED attempt gives QUARANTINE.
     */
    private fun decision(prior: ScanAttempt?): SourceRecovery = when {
        prior == null || prior.owner !in deadOwners -> SourceRecovery.NORMAL
        prior.mode == ScanAttemptMode.ISOLATED -> SourceRecovery.QUARANTINE
        prior.mode == ScanAttemptMode.DECODER_RETRY -> SourceRecovery.ISOLATE
        (prior.decoder?.work?.accessUnits ?: 1) > 1 -> SourceRecovery.SINGLE
        else -> SourceRecovery.ISOLATE
    }

    @Synchronized
    fun begin(attempt: ScanAttempt): SourceRecovery {
        // Sources must have exactly six parts of at most 256 characters each, because indexes 0 to
        // 3 are read directly throughout.
        require(attempt.source.size == 6 && attempt.source.all { it.length <= 256 })
        require(attempt.owner !in deadOwners)
        require(
            attempt.mode != ScanAttemptMode.DECODER_RETRY || attempt.source[3] == "L2"
        )
        val prior = attempts[attempt.source]
        // Calling begin again with the same owner and reference changes nothing and returns
        // NORMAL.
        if (prior?.owner == attempt.owner && prior.reference == attempt.reference) return SourceRecovery.NORMAL
        val decision = decision(prior)
        // A stricter decision is returned without recording anything unless the new attempt
        // already uses the matching mode. QUARANTINE is always refused, and the caller must retry
        // in the required mode.
        if (decision == SourceRecovery.QUARANTINE ||
            (decision == SourceRecovery.ISOLATE && attempt.mode != ScanAttemptMode.ISOLATED) ||
            (decision == SourceRecovery.SINGLE && attempt.mode != ScanAttemptMode.DECODER_RETRY)
        ) return decision

        // Drop other attempts of the same stage and root that point at a different source.
        attempts.keys.filter {
            // Keys that match on parts 0 and 3 but differ in part 1 or 2 are removed.
            it[0] == attempt.source[0] && it[3] == attempt.source[3] &&
                (it[1] != attempt.source[1] || it[2] != attempt.source[2])
        }.forEach(attempts::remove)
        // The stored attempt starts with no decoder. Only a SINGLE escalation carries the dead
        // owner's decoder forward as retryOf for finishDecoder to check against.
        attempts[attempt.source.toList()] = attempt.copy(
            source = attempt.source.toList(),
            decoder = null,
            retryOf = if (decision == SourceRecovery.SINGLE) prior?.decoder else null,
        )
        return decision
    }

    private fun active(owner: String, reference: String): ScanAttempt {
        // Looks up the attempt by owner and reference, and throws IllegalArgumentException if none
        // is found or require fails. Any dead owner or non-"L2" source is rejected.
        val attempt = attempts.values.firstOrNull { it.owner == owner && it.reference == reference }
            ?: throw IllegalArgumentException("Unknown source attempt")
        require(owner !in deadOwners && attempt.source[3] == "L2")
        return attempt
    }

    /**
     * Any mode other than NORMAL forces single-access-unit windows; NORMAL attempts let the
     * controller decide per source.
     */
    private fun single(attempt: ScanAttempt): Boolean =
        attempt.mode != ScanAttemptMode.NORMAL || windows.isSingle(attempt.source)

    @Synchronized
    fun decoderPlan(
        owner: String,
        reference: String,
        hint: Long,
        workload: DecoderWorkload = DecoderWorkload.LOUDNESS_AI,
        maximumAccessUnits: Int = DECODER_MAX_ACCESS_UNITS,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderSelection? {
        val attempt = active(owner, reference)
        return windows.select(
            hint,
            workload,
            attempt.source,
            single(attempt),
            maximumAccessUnits,
            parallelism,
        )
    }

    @Synchronized
    fun publishDecoderPlan(
        owner: String,
        reference: String,
        hint: Long,
        plan: DecoderPlan,
    ): DecoderPlan {
        active(owner, reference)
        return windows.publish(hint, plan)
    }

    @Synchronized
    fun admitDecoderPlan(
        owner: String,
        reference: String,
        hint: Long,
        plan: DecoderPlan,
        passed: Boolean,
    ) {
        // Throws IllegalStateException for single attempts, so only NORMAL attempts that the
        // controller does not mark single can admit plans.
        check(!single(active(owner, reference))) {
            "A file-specific single-AU retry cannot admit larger windows"
        }
        windows.admit(hint, plan, passed)
    }

    /**
     * Reads controller state directly, with no owner or attempt checks.
     */
    @Synchronized
    internal fun decoderTuningState(
        hint: Long,
        workload: DecoderWorkload,
        parallelism: Int = workload.defaultParallelism,
    ): DecoderTuningState? = windows.state(hint, workload, parallelism)

    @Synchronized
    fun beginDecoder(
        owner: String,
        sourceReference: String,
        operation: ActiveDecoderAttempt,
    ): Boolean {
        require(operation.reference.length in 1..160)
        val attempt = active(owner, sourceReference)
        val current = attempt.decoder
        // A repeated begin with the same operation reference is idempotent, but it must carry
        // identical work.
        if (current?.reference == operation.reference) {
            require(current.work == operation.work)
            return true
        }
        // Allows one decoder per owner across all of its sources, not just per source.
        check(current == null && attempts.values.none { it.owner == owner && it.decoder != null }) {
            "Another decoder operation is active"
        }
        // Returns false and records nothing when the controller refuses this work for the source.
        if (!windows.permits(operation.work, attempt.source, single(attempt))) return false
        attempts[attempt.source] = attempt.copy(
            decoder = operation.copy(startedNanos = nanoTime()),
        )
        return true
    }

    @Synchronized
    fun observeDecoder(
        owner: String,
        sourceReference: String,
        operationReference: String,
        sample: DecoderSample,
    ) {
        // Unknown attempts, dead owners and operation references that don't match are ignored
        // silently rather than rejected.
        val attempt = attempts.values.firstOrNull { it.owner == owner && it.reference == sourceReference } ?: return
        val decoder = attempt.decoder?.takeIf { it.reference == operationReference } ?: return
        if (owner in deadOwners) return
        windows.observed(
            decoder.work,
            sample,
            ordinary = !single(attempt) && attempt.retryOf == null,
        )
    }

    @Synchronized
    fun completeDecoderWindow(
        owner: String,
        sourceReference: String,
        operationReference: String,
        slot: Int,
        measurement: DecoderMeasurement,
    ) {
        val attempt = attempts.values.firstOrNull {
            it.owner == owner && it.reference == sourceReference
        } ?: return
        if (owner in deadOwners) return
        val decoder = attempt.decoder?.takeIf { it.reference == operationReference } ?: return
        // Slots 0 to 2 map to bits 1, 2 and 4. For example, completing slot 1 twice reports the
        // window to the controller only once.
        require(decoder.work.phase == DecoderWorkPhase.DECODE && slot in 0..2)
        val bit = 1 shl slot
        if (decoder.completedSlots and bit != 0) return
        windows.completedWindow(decoder.work, measurement)
        attempts[attempt.source] = attempt.copy(decoder = decoder.copy(
            completedSlots = decoder.completedSlots or bit,
        ))
    }

    @Synchronized
    fun finishDecoder(
        owner: String,
        sourceReference: String,
        operationReference: String,
        outcome: DecoderAttemptOutcome,
        measurement: DecoderMeasurement? = null,
    ) {
        val attempt = attempts.values.firstOrNull {
            it.owner == owner && it.reference == sourceReference
        } ?: return
        if (owner in deadOwners) return
        val decoder = attempt.decoder?.takeIf { it.reference == operationReference } ?: return
        val work = decoder.work
        // The prior attempt counts as recovered only when this run is its single-AU retry.
        val validSingleRecovery = attempt.retryOf
            ?.takeIf { work == it.work.copy(accessUnits = 1) }
        // A measurement counts only in the FULL_DECODE phase or after every window has finished.
        val measured = measurement != null && (
            work.phase == DecoderWorkPhase.FULL_DECODE ||
                !decoder.hasUnfinishedWindows
        )
        if (outcome == DecoderAttemptOutcome.SUCCESS && work.phase.isProduction && measured) {
            windows.succeeded(
                work,
                attempt.source,
                requireNotNull(measurement),
                ordinary = attempt.mode == ScanAttemptMode.NORMAL && validSingleRecovery == null,
            )
            validSingleRecovery?.let {
                windows.recovered(it, work, attempt.source, nanoTime(), measurement)
            }
        } else if (outcome == DecoderAttemptOutcome.FAILURE) {
            windows.failed(work, attempt.source, processDied = false)
        }
        // For a production phase: a failure with more than one access unit keeps this decoder as
        // retryOf; any other failure, or a cancellation, clears it; a measured valid recovery
        // clears it; otherwise it is unchanged.
        val retryOf = when {
            !work.phase.isProduction -> attempt.retryOf
            outcome == DecoderAttemptOutcome.FAILURE && work.accessUnits > 1 -> decoder
            outcome == DecoderAttemptOutcome.CANCELLED || outcome == DecoderAttemptOutcome.FAILURE -> null
            validSingleRecovery != null && measured -> null
            else -> attempt.retryOf
        }
        attempts[attempt.source] = attempt.copy(decoder = null, retryOf = retryOf)
    }

    @Synchronized
    fun finish(owner: String, reference: String) {
        val source = attempts.entries.firstOrNull {
            it.value.owner == owner && it.value.reference == reference
        }?.key
        source?.let(attempts::remove)
        // Forgets dead owners that no longer hold any attempt, so begin accepts that owner name
        // again.
        deadOwners.retainAll(attempts.values.mapTo(mutableSetOf()) { it.owner })
    }

    @Synchronized
    fun finishDecoderRun(owner: String) {
        // Only this owner's "L2" attempts are checked, but the clear that follows removes every
        // owner's "L2" attempts.
        check(attempts.values.none { it.owner == owner && it.source[3] == "L2" }) {
            "L2 work is still active"
        }
        clear("L2")
    }

    fun clear(stage: String? = null) {
        // Locks the same monitor that the @Synchronized methods use.
        synchronized(this) {
            if (stage == null) attempts.clear() else attempts.keys.filter { it[3] == stage }.forEach(attempts::remove)
            // Controller state is reset only when everything or the "L2" stage is cleared.
            if (stage == null || stage == "L2") windows.clear()
            deadOwners.retainAll(attempts.values.mapTo(mutableSetOf()) { it.owner })
        }
    }
}
