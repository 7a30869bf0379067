/*
 * Holds the local copy of one writer's installation, profile and listening-history state, and
 * queues each local change as a numbered mutation until storage reports it saved. change* methods
 * validate and apply an edit at once, then append a Mutation with the next sequence for its (kind,
 * slot) scope. next, accepted and replay step through mutations not yet handed over, and replay
 * restarts after a reconnect. saved moves the durable mark per scope, rewrites headers or history,
 * and completes the durable futures of covered mutations. All public methods synchronize on the
 * instance.
 */
package link.roadio.riff.userstate

import java.util.concurrent.CompletableFuture
import link.roadio.riff.userstate.model.HistoryEntryModel
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ListeningHistoryModel
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.WriteReceiptModel

internal class UserStateReplica(
    val rootId: Long,
    val writerId: Long,
    initialInstallation: InstallationStateModel,
    initialProfiles: Map<Int, ProfileStateModel>,
    initialHistories: Map<Int, ListeningHistoryModel>,
    private val historyDecay: Double = UserStateValidation.HISTORY_DECAY,
) {
    /**
     * kind 0 is installation with slot 0, and kind 1 is a profile slot. start, when set, also
     * needs a kind 2 history save before it counts as durable.
     */
    class Mutation(val kind: Int, val slot: Int, val sequence: Long, val profile: ProfileStateModel? = null, val installation: InstallationStateModel? = null, val start: MediaKeyModel? = null, val durable: CompletableFuture<Unit> = CompletableFuture(), var accepted: Boolean = false) {
        /**
         * Mutations made together by changeCombined share one group list. Otherwise a mutation is
         * alone in its group.
         */
        var group = listOf(this)
            internal set
    }

    private var install = initialInstallation
    private val profiles = initialProfiles.toMutableMap()
    private val histories = initialHistories.toMutableMap()
    private var closed = false
    /**
     * Last sequence issued per scope. History has no entry of its own because it uses the profile
     * scope's numbers.
     */
    private val sequences = mutableMapOf<Pair<Int, Int>, Long>()
    /**
     * Highest sequence storage has reported saved per scope, including history scope (2, slot).
     */
    private val covered = mutableMapOf<Pair<Int, Int>, Long>()
    private val pending = mutableListOf<Mutation>()

    @Synchronized fun installation() = install
    @Synchronized fun profile(slot: Int) = profiles.getValue(slot)
    /**
     * Pending starts not yet covered by a history save are shown as provisional entries. They
     * carry the base generation, so a reader sees them before they are durable.
     */
    @Synchronized fun history(slot: Int): ListeningHistoryModel {
        val base = histories.getValue(slot)
        val starts = pending.filter { it.slot == slot && it.start != null && it.sequence > (covered[2 to slot] ?: 0L) }.map {
            val key = checkNotNull(it.start)
            // Slot and presence flag are packed into the top bits of the entry.
            HistoryEntryModel(base.header.generation, key.hi, key.lo, (slot.toLong() shl 1 or if (key.loPresent) 1L else 0L) shl 56)
        }
        // The list is capped at the newest 382 entries, the same cap saved uses.
        return base.copy(entries = (base.entries + starts).takeLast(UserStateValidation.CAPACITY))
    }

    @Synchronized fun changeProfile(slot: Int, start: MediaKeyModel? = null, transform: (ProfileStateModel) -> ProfileStateModel): Mutation? {
        check(!closed)
        val current = profile(slot)
        val updated = transform(current).copy(header = current.header)
        UserStateValidation.profile(updated)
        // An unchanged profile is still queued when a start entry is supplied.
        if (updated == current && start == null) return null
        capacity()
        val op = Mutation(1, slot, nextSequence(1, slot), profile = updated, start = start)
        profiles[slot] = updated
        pending += op
        return op
    }

    @Synchronized fun changeInstallation(transform: (InstallationStateModel) -> InstallationStateModel): Mutation? {
        check(!closed)
        val updated = transform(install).copy(header = install.header)
        UserStateValidation.installation(updated)
        if (updated == install) return null
        capacity()
        val op = Mutation(0, 0, nextSequence(0, 0), installation = updated)
        install = updated
        pending += op
        return op
    }

    @Synchronized fun changeCombined(slot: Int, profileChange: (ProfileStateModel) -> ProfileStateModel, installationChange: (InstallationStateModel) -> InstallationStateModel): Boolean {
        check(!closed)
        val oldProfile = profile(slot)
        val newProfile = profileChange(oldProfile).copy(header = oldProfile.header)
        val newInstallation = installationChange(install).copy(header = install.header)
        UserStateValidation.profile(newProfile)
        UserStateValidation.installation(newInstallation)
        if (newProfile == oldProfile && newInstallation == install) return false
        // Counts both mutations against the 256 limit up front, so neither is queued if both would
        // not fit.
        check(pending.size + ((if (newProfile != oldProfile) 1 else 0) + (if (newInstallation != install) 1 else 0)) <= 256) { "User state is waiting for Indexer; pending-operation limit reached" }
        val ops = buildList {
            // The sequence is computed without storing it. sequences is written only after both
            // mutations are built.
            if (newProfile != oldProfile) add(Mutation(1, slot, Math.addExact(sequences[1 to slot] ?: 0L, 1L), profile = newProfile))
            if (newInstallation != install) add(Mutation(0, 0, Math.addExact(sequences[0 to 0] ?: 0L, 1L), installation = newInstallation))
        }
        ops.forEach {
            it.group = ops
            sequences[it.kind to it.slot] = it.sequence
        }
        profiles[slot] = newProfile
        install = newInstallation
        pending += ops
        return true
    }

    /**
     * Mutations go out in queue order. Accepted ones stay in pending until saved.
     */
    @Synchronized fun next(): Mutation? = pending.firstOrNull { !it.accepted }
    @Synchronized fun accepted(mutation: Mutation) { if (mutation in pending) mutation.accepted = true }
    /**
     * Marks every queued mutation to be sent again.
     */
    @Synchronized fun replay() { pending.forEach { it.accepted = false } }
    @Synchronized fun pendingCount() = pending.size
    @Synchronized fun completion() = CompletableFuture.allOf(*pending.map { it.durable }.toTypedArray())

    @Synchronized fun saved(root: Long, kind: Int, slot: Int, writer: Long, sequence: Long, generation: Long, durableHistory: ListeningHistoryModel? = null): Boolean {
        // Reports for another root or writer, or after close, are ignored and count as handled.
        if (closed || root != rootId || writer != writerId) return true
        require(generation >= 0L && sequence >= 0L)
        val scope = kind to slot
        val old = covered[scope] ?: 0L
        // A stale or repeated report changes nothing.
        if (sequence <= old) return true
        // Without a durable snapshot, a history save may advance at most one generation.
        if (kind == 2 && durableHistory == null && generation - histories.getValue(slot).header.generation > 1L) return false
        // History is checked against profile sequences, because start entries ride on profile
        // mutations.
        require(sequence <= (sequences[(if (kind == 2) 1 else kind) to slot] ?: 0L))
        covered[scope] = sequence
        when (kind) {
            0 -> install = install.copy(header = install.header.copy(generation, WriteReceiptModel(writer, sequence)))
            1 -> profiles[slot] = profile(slot).copy(header = profile(slot).header.copy(generation, WriteReceiptModel(writer, sequence)))
            2 -> {
                val current = histories.getValue(slot)
                require(generation >= current.header.generation)
                if (durableHistory != null) {
                    require(durableHistory.header.generation == generation && durableHistory.header.receipt == WriteReceiptModel(writer, sequence))
                    histories[slot] = durableHistory
                } else {
                    val starts = pending.filter { it.slot == slot && it.start != null && it.sequence >= old + 1L && it.sequence <= sequence }.map {
                        val key = checkNotNull(it.start)
                        HistoryEntryModel(generation, key.hi, key.lo, (slot.toLong() shl 1 or if (key.loPresent) 1L else 0L) shl 56)
                    }
                    val header = current.header.copy(generation = generation, receipt = WriteReceiptModel(writer, sequence))
                    // Entries fade by historyDecay per generation of age and are dropped once the
                    // weight is below 0.01. An entry from the current generation has weight 1 and
                    // is kept.
                    val decayed = (current.entries + starts).filter { Math.pow(historyDecay, (generation - it.generation).toDouble()) >= 0.01 }
                    histories[slot] = current.copy(header = header, entries = decayed.takeLast(UserStateValidation.CAPACITY))
                }
            }
            else -> error("Invalid saved scope")
        }
        // A mutation with a start finishes only when both its profile scope and the history scope
        // of its slot are covered.
        val completed = pending.filter { it.sequence <= (covered[it.kind to it.slot] ?: 0L) && !(it.start != null && it.sequence > (covered[2 to it.slot] ?: 0L)) }
        pending.removeAll(completed.toSet())
        completed.forEach { it.durable.complete(Unit) }
        return true
    }

    @Synchronized fun discardForConfirmedReset() {
        // Unlike close, this succeeds with work still pending, and each pending future fails
        // rather than staying open forever.
        closed = true
        val doomed = pending.toList()
        pending.clear()
        doomed.forEach { it.durable.completeExceptionally(IllegalStateException("Discarded by confirmed storage reset")) }
    }

    @Synchronized fun close() { if (pending.isNotEmpty()) error("Unsaved user state"); closed = true }
    /**
     * Gives the saved counts in the form UserStateIngress.open takes as confirmed, leaving out
     * history scopes.
     */
    @Synchronized fun confirmed(): Map<Pair<Int, Int>, Long> = covered.filterKeys { it.first != 2 }.toMap()
    private fun nextSequence(kind: Int, slot: Int) = Math.addExact(sequences.getOrDefault(kind to slot, 0L), 1L).also { sequences[kind to slot] = it }
    private fun capacity() { if (pending.size >= 256) error("User state is waiting for Indexer; pending-operation limit reached") }
}
