/*
 * Checks the order of incoming user-state operations from one writer, keeping the highest accepted
 * sequence for each (kind, slot) scope. Call open first. check then sorts each operation into a
 * replay of a sequence already accepted or the next expected one. After the operation is applied,
 * call applied to advance the counter and record its fingerprint, so later replays can be matched.
 */
package link.roadio.riff.userstate

import link.roadio.riff.userstate.model.FileHeaderModel

internal class UserStateIngress {
    private var writer: Long? = null
    private val accepted = mutableMapOf<Pair<Int, Int>, Long>()
    private val fingerprints = LinkedHashMap<Triple<Int, Int, Long>, Long>()

    fun open(
        id: Long,
        headers: Map<Pair<Int, Int>, FileHeaderModel>,
        confirmed: Map<Pair<Int, Int>, Long> = emptyMap(),
    ) {
        // Confirmed counts may only name scopes present in headers, and none may be negative.
        require(confirmed.keys.all(headers::containsKey) && confirmed.values.all { it >= 0L })
        // A different writer starts from empty state; reopening with the same id keeps prior
        // counts, which can only grow.
        if (writer != id) {
            accepted.clear()
            fingerprints.clear()
        }
        writer = id
        headers.forEach { (key, header) ->
            val sequence = if (header.receipt.writerId == id) header.receipt.sequence else 0L
            // A header receipt counts only if this writer made it. For example, stored 3, receipt
            // sequence 5 from this writer and confirmed 4 give 5.
            accepted[key] = maxOf(accepted[key] ?: 0L, sequence, confirmed[key] ?: 0L)
        }
    }

    fun check(id: Long, kind: Int, slot: Int, sequence: Long, fingerprint: Long) {
        require(writer == id && sequence > 0L) { "Closed user-state writer" }
        val key = kind to slot
        // getValue throws for a scope that open did not list.
        val count = accepted.getValue(key)
        // A replay is accepted without change. It is rejected only if its fingerprint is still
        // remembered and differs.
        if (sequence <= count) {
            val original = fingerprints[Triple(kind, slot, sequence)]
            if (original != null) require(original == fingerprint) { "User-state sequence reused with another payload" }
            return
        }
        // A new operation must be exactly one past the count. With count 5, only 6 passes, and 7
        // is rejected.
        require(sequence == Math.addExact(count, 1L)) { "Out-of-order user-state operation" }
    }

    fun applied(kind: Int, slot: Int, sequence: Long, fingerprint: Long) {
        val key = kind to slot
        accepted[key] = maxOf(accepted.getValue(key), sequence)
        fingerprints[Triple(kind, slot, sequence)] = fingerprint
        // Insertion order lets the oldest fingerprints go first, keeping at most 256.
        while (fingerprints.size > 256) fingerprints.remove(fingerprints.keys.first())
    }
}
