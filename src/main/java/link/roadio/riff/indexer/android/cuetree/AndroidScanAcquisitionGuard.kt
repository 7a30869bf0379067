/*
 * Keeps per-source recovery modes for a two-stage scan ("L1" and "L2") and records each scan
 * attempt in a journal reached through the binder. loadRecovery pages the journal's records into
 * the recovery map and the decoderRetries set. mode, modeForL2, beginL2 and isDecoderRetry then
 * read that state, and clearStage and finishDecoderRun prune it once the journal confirms. L1
 * attempts go through L1ScanAttempts using asynchronous requests, while L2 calls block in reply.
 * Every failed request, or any reply starting with "ERROR", surfaces as ScanJournalUnavailable.
 */
package link.roadio.riff.indexer.android.cuetree

import java.io.IOException
import java.util.concurrent.CompletableFuture
import link.roadio.cuetree.AcquisitionGuard
import link.roadio.cuetree.AcquisitionMode
import link.roadio.cuetree.AcquisitionOutcome
import link.roadio.cuetree.Cancellation
import link.roadio.cuetree.Node
import link.roadio.cuetree.SourceAcquisition
import link.roadio.cuetree.Span
import link.roadio.riff.indexer.android.ipc.AndroidDecoderAttemptObserver
import link.roadio.riff.indexer.android.ipc.AndroidIndexerArtifactBinder
import link.roadio.riff.indexer.android.ipc.ReliableCommands
import link.roadio.riff.indexer.core.ipc.reliable.DecoderAttemptObserver
import link.roadio.riff.indexer.core.ipc.reliable.ScanAttemptMode
import link.roadio.riff.indexer.core.ipc.reliable.ScanJournalProtocol
import link.roadio.riff.indexer.core.ipc.reliable.SourceRecovery
import link.roadio.riff.userstate.android.RuntimeIds

class AndroidScanAcquisitionGuard(private val binder: AndroidIndexerArtifactBinder) : AcquisitionGuard {
    /**
     * Keys are the six-field lists built by scanSourceKey, and field 3 holds the stage name that
     * clearStage and finishDecoderRun filter on. A missing entry means NORMAL.
     */
    private val recovery = LinkedHashMap<List<String>, AcquisitionMode>()
    /**
     * A subset of the ISOLATED keys whose journal recovery was SINGLE. beginL2 asks for
     * DECODER_RETRY instead of ISOLATED for these.
     */
    private val decoderRetries = LinkedHashSet<List<String>>()
    /**
     * begin sends type 300 with epoch, reference, the key fields and the mode name, and expects
     * exactly one reply field. finish sends type 301 and discards the reply.
     */
    private val l1Attempts =
        L1ScanAttempts(
            register = { key, reference, mode ->
                request(
                    ReliableCommands.BEGIN_SCAN,
                    listOf(binder.serverEpoch, reference) + key + mode.name,
                ).thenApply { it.single() }
            },
            retire = { reference ->
                request(ReliableCommands.END_SCAN, listOf(binder.serverEpoch, reference)).thenApply {}
            },
        )

    fun loadRecovery() {
        recovery.clear()
        decoderRetries.clear()
        // offset counts records, not fields, and each page is requested from it. For example, with
        // total 25, a page of 10 records moves offset to 10, and the loop continues until offset
        // reaches at least 25.
        var offset = 0
        while (true) {
            val chunk = reply(ReliableCommands.RECOVER_SCAN, listOf(offset.toString()))
            val total = chunk.first().toInt()
            // After the total, records follow in groups of 10 fields: 2..7 form the key, 9 is the recovery.
            require((chunk.size - 1) % ScanJournalProtocol.RECOVERY_RECORD_FIELDS == 0)
            chunk.drop(1).chunked(ScanJournalProtocol.RECOVERY_RECORD_FIELDS).forEach { entry ->
                val key = entry.subList(2, 8).toList()
                // valueOf throws on a recovery name it does not know, which aborts the load
                // partway through.
                when (SourceRecovery.valueOf(entry[9])) {
                    SourceRecovery.NORMAL -> Unit
                    SourceRecovery.ISOLATE -> recovery[key] = AcquisitionMode.ISOLATED
                    // SINGLE is acquired ISOLATED like ISOLATE, but is also remembered so L2 can
                    // request a decoder retry.
                    SourceRecovery.SINGLE -> {
                        recovery[key] = AcquisitionMode.ISOLATED
                        decoderRetries += key
                    }
                    SourceRecovery.QUARANTINE -> recovery[key] = AcquisitionMode.QUARANTINE
                }
            }
            offset += (chunk.size - 1) / ScanJournalProtocol.RECOVERY_RECORD_FIELDS
            if (offset >= total) {
                return
            }
        }
    }

    private fun key(source: SourceAcquisition) =
        scanSourceKey(
            (source.provider as AndroidSafProvider).documentUri(source.handle),
            source.stamp,
            "L1",
            null,
        )

    data class StageToken(val reference: String)

    /**
     * The journal is cleared first, and the local state is pruned only after it answers "OK". A
     * failed request therefore leaves the map and set untouched.
     */
    fun clearStage(stage: String) {
        require(stage == "L1" || stage == "L2")
        check(reply(ReliableCommands.CLEAR_SCAN, listOf(stage)) == listOf("OK"))
        recovery.keys.removeAll { it[3] == stage }
        decoderRetries.removeAll { it[3] == stage }
    }

    private fun physicalKey(
        document: String,
        node: Node,
        stage: String,
        span: Span?,
    ) = scanSourceKey(document, requireNotNull(requireNotNull(node.source).stamp), stage, span)

    fun modeForL2(
        node: Node,
        document: String,
        span: Span?,
    ) = recovery[physicalKey(document, node, "L2", span)] ?: AcquisitionMode.NORMAL

    fun beginL2(
        node: Node,
        document: String,
        span: Span?,
        mode: AcquisitionMode,
    ): StageToken {
        require(mode != AcquisitionMode.QUARANTINE)
        val reference = RuntimeIds.reference("scan-l2-attempt", physicalKey(document, node, "L2", span))
        val key = physicalKey(document, node, "L2", span)
        // Only ISOLATED mode can become DECODER_RETRY. NORMAL, and any other mode, is sent as
        // NORMAL.
        val requestedMode =
            when (mode) {
                AcquisitionMode.ISOLATED ->
                    if (key in decoderRetries) {
                        ScanAttemptMode.DECODER_RETRY
                    } else {
                        ScanAttemptMode.ISOLATED
                    }
                else -> ScanAttemptMode.NORMAL
            }
        val decision =
            reply(ReliableCommands.BEGIN_SCAN, listOf(binder.serverEpoch, reference) + key + requestedMode.name).single()
        // The journal may answer an ISOLATED request with ISOLATE, SINGLE or NORMAL, but a NORMAL
        // request must come back as NORMAL. Any other decision means local recovery state is
        // stale, and the attempt is refused.
        if (!when (mode) {
                AcquisitionMode.NORMAL -> decision == "NORMAL"
                AcquisitionMode.ISOLATED -> decision == "ISOLATE" || decision == "SINGLE" || decision == "NORMAL"
                else -> false
            }
        ) {
            throw ScanJournalUnavailable(IllegalStateException("L2 recovery mode changed: $decision"))
        }
        return StageToken(reference)
    }

    fun isDecoderRetry(
        node: Node,
        document: String,
        span: Span?,
    ) = physicalKey(document, node, "L2", span) in decoderRetries

    fun decoderAttempts(token: StageToken): DecoderAttemptObserver = AndroidDecoderAttemptObserver(binder, token.reference)

    /**
     * Journal type 308 closes the decoder run. After "OK", every L2 recovery entry and every
     * decoder-retry key is dropped, while L1 entries stay.
     */
    fun finishDecoderRun() {
        check(reply(ReliableCommands.FINISH_DECODER_RUN, listOf(binder.serverEpoch)) == listOf("OK"))
        recovery.keys.removeAll { it[3] == "L2" }
        decoderRetries.clear()
    }

    fun finishL2(token: StageToken) {
        // The reply is awaited only so failures surface; its fields are ignored.
        reply(ReliableCommands.END_SCAN, listOf(binder.serverEpoch, token.reference))
    }

    /**
     * L1 keys use stage "L1" with no span, so all L1 lookups for one document and stamp share one
     * entry.
     */
    override fun mode(source: SourceAcquisition) = recovery[key(source)] ?: AcquisitionMode.NORMAL

    @Throws(ScanJournalUnavailable::class)
    override fun begin(
        source: SourceAcquisition,
        mode: AcquisitionMode,
        cancellation: Cancellation,
    ) {
        // Cancellation is checked before any key is built or journal request is sent.
        cancellation.check()
        require(mode != AcquisitionMode.QUARANTINE)
        val key = key(source)
        l1Attempts.begin(key, RuntimeIds.reference("scan-l1-attempt", key), mode, cancellation)
    }

    override fun finish(
        source: SourceAcquisition,
        outcome: AcquisitionOutcome,
    ) {
        l1Attempts.finish(outcome)
    }

    private fun reply(
        type: Int,
        fields: List<String>,
    ): List<String> =
        try {
            // Blocks on the future. Any exception, including an ExecutionException that wraps
            // ScanJournalUnavailable, is rewrapped as ScanJournalUnavailable.
            request(type, fields).get()
        } catch (error: Exception) {
            throw ScanJournalUnavailable(error)
        }

    private fun request(
        type: Int,
        fields: List<String>,
    ): CompletableFuture<List<String>> = binder.requestReliable(type, fields).thenApply { result ->
        try {
            // The first field decides the outcome, and the result is closed in the finally block
            // whether or not the error is thrown.
            when (result.fields.firstOrNull()) {
                "ERROR" -> throw ScanJournalUnavailable(IOException("Player journal refused scan attempt: ${result.fields.drop(1).joinToString()}"))
                else -> result.fields
            }
        } finally {
            result.close()
        }
    }
}
