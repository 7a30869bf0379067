/*
 * Turns numbered messages carrying string fields into calls on a ScanAttemptJournal and encodes
 * each answer as a ReliableResult of strings. apply picks a branch by type code and returns null
 * for any code outside 300–311. Every branch except RECOVER_SCAN and CLEAR_SCAN first calls owner,
 * so a wrong field count or foreign owner throws IllegalArgumentException before the journal is
 * touched. Decoder plans travel as six fields, written by planFields and read back by plan.
 */
package link.roadio.riff.indexer.core.ipc.reliable

class ScanJournalProtocol(private val journal: ScanAttemptJournal) {
    fun apply(type: Int, fields: List<String>, currentOwner: String?): ReliableResult? = when (type) {
        // Expects owner, reference, six source fields at indexes 2–7 and a mode name at index 8;
        // replies with the name of what begin returns.
        BEGIN_SCAN -> {
            owner(fields, currentOwner, 9)
            ReliableResult(listOf(journal.begin(ScanAttempt(
                fields[0], fields[1], fields.subList(2, 8), ScanAttemptMode.valueOf(fields[8]),
            )).name))
        }
        END_SCAN -> {
            owner(fields, currentOwner, 2)
            journal.finish(fields[0], fields[1])
            ReliableResult(listOf("OK"))
        }
        RECOVER_SCAN -> {
            require(fields.size == 1)
            val decisions = journal.recoverDecisions()
            // The cursor may equal the count, in which case the reply holds only the count.
            val cursor = fields[0].toInt().also { require(it in 0..decisions.size) }
            // Replies with the total count, then up to 12 decisions of owner, reference, source,
            // mode and recovery; for example, 30 decisions from cursor 24 give "30" plus six
            // records.
            ReliableResult(listOf(decisions.size.toString()) +
                decisions.drop(cursor).take(12).flatMap { decision ->
                    val attempt = decision.attempt
                    listOf(attempt.owner, attempt.reference) + attempt.source +
                        listOf(attempt.mode.name, decision.recovery.name)
                })
        }
        CLEAR_SCAN -> {
            // Accepts no owner check and zero or one field; an empty list passes null to clear.
            require(fields.size <= 1)
            journal.clear(fields.singleOrNull())
            ReliableResult(listOf("OK"))
        }
        GET_DECODER_PLAN -> {
            owner(fields, currentOwner, 6)
            journal.decoderPlan(fields[0], fields[1], fields[2].toLong(),
                DecoderWorkload.valueOf(fields[3]), fields[4].toInt(), fields[5].toInt())
                ?.let { ReliableResult(listOf("OK") + planFields(it.plan) + it.requiresPcmCheck.toString()) }
                ?: ReliableResult(listOf("MISSING"))
        }
        SET_DECODER_PLAN -> {
            owner(fields, currentOwner, 9)
            // Fields 3–8 form the plan, and the reply echoes the plan publishDecoderPlan returns
            // rather than the one sent.
            val plan = journal.publishDecoderPlan(fields[0], fields[1], fields[2].toLong(), Companion.plan(fields.drop(3)))
            ReliableResult(listOf("OK") + planFields(plan))
        }
        BEGIN_DECODER -> {
            owner(fields, currentOwner, 10)
            // Field 2 identifies the decoder attempt; fields 3–9 build its DecoderWork.
            val decoder = ActiveDecoderAttempt(fields[2], DecoderWork(
                fields[3].toLong(), fields[4], DecoderInputApi.valueOf(fields[5]),
                fields[6].toInt(), DecoderWorkPhase.valueOf(fields[7]),
                DecoderWorkload.valueOf(fields[8]), fields[9].toInt(),
            ))
            // A false from beginDecoder is reported as "SINGLE" instead of "OK".
            ReliableResult(listOf(if (journal.beginDecoder(fields[0], fields[1], decoder)) "OK" else "SINGLE"))
        }
        END_DECODER -> {
            // Only four or six fields pass, since any other size is checked against six and fails.
            owner(fields, currentOwner, if (fields.size == 4) 4 else 6)
            // A measurement is built from fields 4 and 5 only in the six-field form; otherwise
            // null is passed.
            val measurement = if (fields.size == 6) DecoderMeasurement(fields[4].toLong(), fields[5].toLong()) else null
            journal.finishDecoder(fields[0], fields[1], fields[2],
                DecoderAttemptOutcome.valueOf(fields[3]), measurement)
            ReliableResult(listOf("OK"))
        }
        FINISH_DECODER_RUN -> {
            owner(fields, currentOwner, 1)
            journal.finishDecoderRun(fields[0]); ReliableResult(listOf("OK"))
        }
        ADMIT_DECODER_BATCH -> {
            owner(fields, currentOwner, 10)
            journal.admitDecoderPlan(fields[0], fields[1], fields[2].toLong(),
                plan(fields.subList(3, 9)), fields[9].toBooleanStrict()); ReliableResult(listOf("OK"))
        }
        DECODER_WINDOW_COMPLETED -> {
            owner(fields, currentOwner, 6)
            journal.completeDecoderWindow(fields[0], fields[1], fields[2], fields[3].toInt(),
                DecoderMeasurement(fields[4].toLong(), fields[5].toLong())); ReliableResult(listOf("OK"))
        }
        DECODER_SAMPLE -> {
            owner(fields, currentOwner, 15)
            // The twelve fields after owner, reference and attempt id are handed to
            // DecoderSample.fromFields.
            journal.observeDecoder(fields[0], fields[1], fields[2], DecoderSample.fromFields(fields.drop(3)))
            ReliableResult(listOf("OK"))
        }
        else -> null
    }

    // The first field must name the current, non-null owner and the record must have the expected size.
    private fun owner(fields: List<String>, owner: String?, size: Int) {
        require(fields.size == size && fields.firstOrNull() == owner && owner != null)
    }

    companion object {
        /**
         * RECOVERY_RECORD_FIELDS equals the width of one RECOVER_SCAN record when a source holds
         * six entries.
         */
        const val RECOVERY_RECORD_FIELDS = 10; const val BEGIN_SCAN = 300; const val END_SCAN = 301
        const val RECOVER_SCAN = 302; const val CLEAR_SCAN = 303; const val GET_DECODER_PLAN = 304
        const val SET_DECODER_PLAN = 305; const val BEGIN_DECODER = 306; const val END_DECODER = 307
        const val FINISH_DECODER_RUN = 308; const val ADMIT_DECODER_BATCH = 309
        const val DECODER_WINDOW_COMPLETED = 310; const val DECODER_SAMPLE = 311
        /**
         * Produces the six-field form that plan parses, so the two round-trip.
         */
        fun planFields(plan: DecoderPlan) = listOf(plan.codecName, plan.canonicalName,
            plan.batchApi.name, plan.maxAccessUnits.toString(), plan.maxEncodedBytes.toString(),
            plan.primeBeforeFirstDecode.toString())
        fun plan(fields: List<String>): DecoderPlan {
            require(fields.size == 6)
            // Malformed numbers, enum names or booleans throw, because toInt, valueOf and
            // toBooleanStrict reject them.
            return DecoderPlan(fields[0], fields[1], DecoderInputApi.valueOf(fields[2]),
                fields[3].toInt(), fields[4].toInt(), fields[5].toBooleanStrict())
        }
    }
}
