/*
 * Forwards decoder planning and per-attempt measurements to the player over the binder's reliable
 * request channel. Every failure or malformed reply becomes ScanJournalUnavailable. Each message
 * starts with the binder's server epoch and this source reference, and select, publish and admit
 * exchange plan fields encoded by ScanJournalProtocol. begin registers an attempt under a
 * reference and returns a lease whose observed, windowCompleted and finish calls all resend that
 * reference, so they only apply after begin answered OK.
 */
package link.roadio.riff.indexer.android.ipc

import java.io.IOException
import link.roadio.riff.indexer.android.cuetree.ScanJournalUnavailable
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptLease
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptObserver
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptOutcome
import link.roadio.riff.indexer.core.ipc.reliable.DecoderMeasurement
import link.roadio.riff.indexer.core.ipc.reliable.DecoderPlan
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSample
import link.roadio.riff.indexer.core.ipc.reliable.DecoderSelection
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWork
import link.roadio.riff.indexer.core.ipc.reliable.DecoderWorkload
import link.roadio.riff.indexer.core.ipc.reliable.ScanJournalProtocol
import link.roadio.riff.userstate.android.RuntimeIds

class AndroidDecoderAttemptObserver(
    private val binder: AndroidIndexerArtifactBinder,
    private val sourceReference: String,
) : DecoderAttemptObserver {
    override val ownsPlans = true
    /**
     * Blocks on the reply future and copies its fields before use closes the reply. A leading
     * ERROR field counts like any other failure, and every exception, IOException or not, leaves
     * as ScanJournalUnavailable.
     */
    private fun request(
        type: Int,
        fields: List<String>,
    ): List<String> = try {
        binder.requestReliable(type, fields).get().use { reply ->
            if (reply.fields.firstOrNull() == "ERROR") {
                throw IOException("Player rejected decoder journal message")
            }
            reply.fields.toList()
        }
    } catch (caught: Exception) {
        throw ScanJournalUnavailable(caught)
    }
    private fun prefix() = listOf(binder.serverEpoch, sourceReference)

    override fun select(
        decoderHint: Long,
        workload: DecoderWorkload,
        maximumAccessUnits: Int,
        parallelism: Int,
    ): DecoderSelection? {
        val response = request(
            ReliableCommands.GET_DECODER_PLAN,
            prefix() + listOf(
                decoderHint.toString(),
                workload.name,
                maximumAccessUnits.toString(),
                parallelism.toString(),
            ),
        )
        // MISSING is the only answer meaning there is no selection; anything else must be a
        // well-formed OK reply.
        if (response == listOf("MISSING")) return null
        return try {
            // The expected shape is OK, six plan fields at indices 1 to 6, then a strict true or
            // false at index 7. Any other word there throws and is rewrapped.
            require(response.size == 8 && response.first() == "OK")
            DecoderSelection(
                ScanJournalProtocol.plan(response.subList(1, 7)),
                response[7].toBooleanStrict(),
            )
        } catch (caught: Exception) {
            throw ScanJournalUnavailable(caught)
        }
    }

    override fun publish(decoderHint: Long, calibrated: DecoderPlan): DecoderPlan {
        val response = request(
            ReliableCommands.SET_DECODER_PLAN,
            prefix() + decoderHint.toString() + ScanJournalProtocol.planFields(calibrated),
        )
        return try {
            // The returned plan is decoded from the six fields after OK, not taken from the
            // calibrated argument.
            require(response.size == 7 && response.first() == "OK")
            ScanJournalProtocol.plan(response.drop(1))
        } catch (caught: Exception) {
            throw ScanJournalUnavailable(caught)
        }
    }

    override fun admit(decoderHint: Long, plan: DecoderPlan, passed: Boolean) =
        request(
            ReliableCommands.ADMIT_DECODER_BATCH,
            prefix() + decoderHint.toString() + ScanJournalProtocol.planFields(plan) +
                passed.toString(),
        ).checkOk()

    /**
     * Only a reply that is exactly the single field OK counts as acknowledged.
     */
    private fun List<String>.checkOk() {
        if (this != listOf("OK")) throw ScanJournalUnavailable(IOException("Invalid decoder acknowledgement"))
    }

    override fun begin(work: DecoderWork): DecoderAttemptLease? {
        // This reference is sent with begin and reused by every message of the returned lease.
        val reference = RuntimeIds.reference(
            domain = "decoder-attempt",
            fields = listOf(sourceReference),
        )
        val response = request(
            ReliableCommands.BEGIN_DECODER,
            prefix() + listOf(
                reference,
                work.decoderHint.toString(),
                work.codecName,
                work.api.name,
                work.accessUnits.toString(),
                work.phase.name,
                work.workload.name,
                work.parallelism.toString(),
            ),
        )
        // SINGLE means the player declines this work. Null is returned for multi-unit work, while
        // a one-unit request is treated as a failure.
        if (response == listOf("SINGLE")) {
            if (work.accessUnits == 1) {
                throw ScanJournalUnavailable(IOException("Player refused single-AU work"))
            }
            return null
        }
        if (response != listOf("OK")) {
            throw ScanJournalUnavailable(IOException("Invalid decoder BEGIN acknowledgement"))
        }
        return object : DecoderAttemptLease {
            override fun observed(sample: DecoderSample) =
                request(ReliableCommands.DECODER_SAMPLE, prefix() + reference + sample.fields()).checkOk()

            override fun windowCompleted(slot: Int, measurement: DecoderMeasurement) =
                request(
                    ReliableCommands.DECODER_WINDOW_COMPLETED,
                    prefix() + listOf(
                        reference,
                        slot.toString(),
                        measurement.elapsedNanos.toString(),
                        measurement.audioDurationUs.toString(),
                    ),
                ).checkOk()

            override fun finish(outcome: DecoderAttemptOutcome) = finish(outcome, null)

            override fun finish(outcome: DecoderAttemptOutcome, measurement: DecoderMeasurement?) {
                // A given measurement appends elapsed nanoseconds and audio duration; without one,
                // the message carries only the reference and the outcome.
                val fields = measurement?.let {
                    listOf(
                        it.elapsedNanos.toString(),
                        it.audioDurationUs.toString(),
                    )
                } ?: emptyList()
                request(
                    ReliableCommands.END_DECODER,
                    prefix() + listOf(reference, outcome.name) + fields,
                ).checkOk()
            }
        }
    }
}
