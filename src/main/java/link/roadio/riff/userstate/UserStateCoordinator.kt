/*
 * Keeps the installation state and, for profile slots 1 to 3, a profile state and a listening
 * history in memory, and writes only the documents that changed through the snapshot store. A
 * writer must be opened with openWriter before any change. Each change is checked against its
 * document header's write receipt to detect replays, then validated, stamped with the writer id
 * and sequence, and marked dirty on the cadence. A flush advances generations, publishes, reloads
 * the published documents so memory matches the store, and passes receipts to the saved callback.
 * atomic lets a caller roll all in-memory state back when a batch of changes throws.
 */
package link.roadio.riff.userstate

import link.roadio.riff.config.UserHistoryPolicy
import link.roadio.riff.userstate.bookmarks.BookMarkAdmission
import link.roadio.riff.userstate.bookmarks.BookMarkPosition
import link.roadio.riff.userstate.bookmarks.BookMarkSpacing
import link.roadio.riff.userstate.model.CheckpointModel
import link.roadio.riff.userstate.model.FileHeaderModel
import link.roadio.riff.userstate.model.HistoryEntryModel
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ListeningHistoryModel
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.QueueRevisionModel
import link.roadio.riff.userstate.model.QueueStateModel
import link.roadio.riff.userstate.model.UserStateCodec
import link.roadio.riff.userstate.model.WriteReceiptModel

// Coordinates one in-memory truth and its atomic three-file disk representation.
class UserStateCoordinator(
    private val store: UserSnapshotStore,
    private val ids: ContentIds,
    private val now: () -> Long,
    private val bookmarkMinimumUs: Long = 15_000_000L,
    private val historyDecay: Double = UserStateValidation.HISTORY_DECAY,
    private val saved: (List<Receipt>) -> Unit = {},
) {
    // ACCEPTED means the change is held in memory and its document is still dirty; SAVED means
    // nothing remains to be written for it.
    enum class Result { ACCEPTED, SAVED }

    // Built once per document written by flush, from the header read back after publishing, so it
    // shows the stored receipt and generation.
    data class Receipt(
        val kind: Int,
        val slot: Int,
        val writer: Long,
        val sequence: Long,
        val generation: Long,
    )

    // Changes are allowed only for this writer id; while it is null, every change fails in
    // duplicate.
    private var writer: Long? = null
    private var installation: InstallationStateModel
    private val profiles = linkedMapOf<Int, ProfileStateModel>()
    private val histories = linkedMapOf<Int, ListeningHistoryModel>()
    // Keys whose in-memory model differs from the last published document; flush writes exactly
    // these keys.
    private val dirty = linkedSetOf<UserSnapshotStore.Key>()
    // Holds the timing of changes behind deadline and flushIfDue; it is cleared after every
    // successful flush.
    private var cadence = DirtyCadence()

    init {
        UserHistoryPolicy.validateDecay(historyDecay)
        // With no stored snapshot, the coordinator builds seven empty documents: installation at
        // Key(0, 0), and profile Key(1, slot) and history Key(2, slot) for slots 1 to 3, with
        // every queue revision starting from the id of an empty item list.
        val persisted = store.read()
        if (persisted == null) {
            val header = FileHeaderModel(formatVersion = 1)
            installation = InstallationStateModel(header)
            val base = ids.queueRevision(emptyList())
            for (slot in 1..3) {
                val profileHeader = FileHeaderModel(formatVersion = 1, profileSlot = slot)
                profiles[slot] = ProfileStateModel(
                    header = profileHeader,
                    dynamicQueue = QueueStateModel(
                        definition = QueueRevisionModel(base),
                        execution = QueueRevisionModel(base),
                        checkpoint = CheckpointModel(base),
                    ),
                )
                histories[slot] = ListeningHistoryModel(profileHeader)
            }
            // The initial publish keeps the constructed generations because advance is false, and
            // dirty stays empty, so the store holds every document before any change is made.
            store.publish(encode(UserSnapshotStore.allKeys(), advance = false))
        } else {
            // getValue throws if any of the seven keys is missing from the stored snapshot, so
            // construction fails on a partial snapshot.
            installation = UserStateCodec.decodeInstallationState(
                persisted.documents.getValue(UserSnapshotStore.Key(0, 0))
            )
            for (slot in 1..3) {
                profiles[slot] = UserStateCodec.decodeProfileState(
                    persisted.documents.getValue(UserSnapshotStore.Key(1, slot))
                )
                histories[slot] = UserStateCodec.decodeListeningHistory(
                    persisted.documents.getValue(UserSnapshotStore.Key(2, slot))
                )
            }
        }
    }

    // Takes copies of both maps, the dirty set and the cadence before running action. Any
    // exception restores them and is rethrown. A flush that already published inside action is not
    // undone in the store.
    fun <T> atomic(action: UserStateCoordinator.() -> T): T {
        val installationBackup = installation
        val profileBackup = profiles.toMap()
        val historyBackup = histories.toMap()
        val dirtyBackup = dirty.toSet()
        val cadenceBackup = cadence.copy()
        try {
            return action()
        } catch (e: Exception) {
            installation = installationBackup
            profiles.clear()
            profiles.putAll(profileBackup)
            histories.clear()
            histories.putAll(historyBackup)
            dirty.clear()
            dirty.addAll(dirtyBackup)
            cadence = cadenceBackup
            throw e
        }
    }

    // Switching to a different id first flushes pending changes, so documents dirtied under the
    // previous writer are published before the new one can change them.
    fun openWriter(id: Long) {
        val current = writer
        if (current != null && current != id) flush()
        writer = id
    }

    fun profile(slot: Int): ProfileStateModel = profiles.getValue(slot)
    fun history(slot: Int): ListeningHistoryModel = histories.getValue(slot)
    fun installation(): InstallationStateModel = installation
    fun deadline(): Long? = cadence.deadline()
    // Flushes only when the cadence reports the current time as due, and returns whether it did.
    fun flushIfDue(): Boolean = if (cadence.due(now())) { flush(); true } else false

    fun changeProfile(
        id: Long,
        sequence: Long,
        slot: Int,
        change: ProfileStateModel.() -> ProfileStateModel,
    ): Result {
        val current = profile(slot)
        duplicate(id, sequence, current.header)?.let { return it }
        // The header is restored from current whatever the change returns, so generation and
        // receipt stay under the coordinator's control.
        val next = current.change().copy(header = current.header)
        UserStateValidation.profile(next, ids)
        validateNewBookmarks(current, next)
        // A plain profile change may not newly mark a checkpoint as history-recorded; that must go
        // through start, which also appends the history entry.
        require(newQualifications(current, next).isEmpty()) { "History qualification requires START" }
        // For an unchanged model, a dirty document still takes the new receipt so it goes out with
        // the pending flush. A clean one already matches the store and reports SAVED without
        // changing memory.
        if (next == current) {
            return if (dirty.contains(UserSnapshotStore.Key(1, slot))) {
                profiles[slot] = current.copy(header = current.header.copy(
                    receipt = WriteReceiptModel(id, sequence)))
                Result.ACCEPTED
            } else Result.SAVED
        }
        profiles[slot] = next.copy(header = current.header.copy(
            receipt = WriteReceiptModel(id, sequence)))
        mark(UserSnapshotStore.Key(1, slot))
        return Result.ACCEPTED
    }

    fun changeInstallation(
        id: Long,
        sequence: Long,
        change: InstallationStateModel.() -> InstallationStateModel,
    ): Result {
        val current = installation
        duplicate(id, sequence, current.header)?.let { return it }
        val next = current.change().copy(header = current.header)
        UserStateValidation.installation(next)
        // Same rule as for profiles: no-op changes stamp the receipt only while Key(0, 0) is still
        // dirty.
        if (next == current) {
            return if (dirty.contains(UserSnapshotStore.Key(0, 0))) {
                installation = current.copy(header = current.header.copy(
                    receipt = WriteReceiptModel(id, sequence)))
                Result.ACCEPTED
            } else Result.SAVED
        }
        installation = next.copy(header = current.header.copy(
            receipt = WriteReceiptModel(id, sequence)))
        mark(UserSnapshotStore.Key(0, 0))
        return Result.ACCEPTED
    }

    fun start(
        id: Long,
        sequence: Long,
        slot: Int,
        media: MediaKeyModel,
        checkpoint: ProfileStateModel.() -> ProfileStateModel,
    ): Result {
        val current = profile(slot)
        duplicate(id, sequence, current.header)?.let { return it }
        UserStateValidation.media(media)
        // Unlike changeProfile, the receipt is stamped before validation. The header is still
        // forced back to current's apart from the receipt.
        val next = current.checkpoint().copy(header = current.header.copy(
            receipt = WriteReceiptModel(id, sequence)))
        UserStateValidation.profile(next, ids)
        validateNewBookmarks(current, next)
        val qualifications = newQualifications(current, next)
        // With no new qualification, this acts as a plain profile change; changeProfile repeats
        // the duplicate check against the stored header and replaces the stamped header with it.
        if (qualifications.isEmpty()) return changeProfile(id, sequence, slot) { next }
        // Exactly one checkpoint may become newly recorded, and its execution item's media id must
        // equal media.
        require(qualifications.size == 1 && qualifications.single().second == media) {
            "START does not match its qualified queue checkpoint"
        }
        // Example of the packed field: slot 2 with loPresent gives (2 shl 1 or 1) = 5, shifted
        // left 56 bits to 0x0500000000000000. The entry keeps PENDING_GENERATION until encode
        // stamps it.
        val history = history(slot)
        // Top byte packs the profile slot and whether the low media half is present.
        val evidence = HistoryEntryModel(
            PENDING_GENERATION, media.hi, media.lo, (slot.toLong() shl 1 or
                (if (media.loPresent) 1L else 0L)) shl 56,
        )
        // next already carries the new receipt from the checkpoint step.
        profiles[slot] = next
        // Keeps at most the last 382 entries; encode trims again after its decay filter.
        histories[slot] = history.copy(
            header = history.header.copy(receipt = WriteReceiptModel(id, sequence)),
            entries = (history.entries + evidence).takeLast(UserStateValidation.CAPACITY),
        )
        // Both documents are marked, so the recorded checkpoint and its history entry are
        // published together by the same flush.
        mark(UserSnapshotStore.Key(1, slot))
        mark(UserSnapshotStore.Key(2, slot))
        return Result.ACCEPTED
    }

    fun flush() {
        if (dirty.isEmpty()) return
        val keys = dirty.toSet()
        // Encoding raises each written document's generation by one in the bytes only; memory
        // changes later, by decoding what the store returns.
        val bytes = encode(keys, advance = true)
        val observed = try {
            store.publish(bytes)
        } catch (failure: Exception) {
            // A failed publish still counts if the stored documents match what was written.
            val read = runCatching { store.read() }.getOrNull() ?: throw failure
            // Every written key must read back byte for byte. A missing or differing document, or
            // a read that fails or returns null, rethrows the original failure.
            if (bytes.any { (key, expected) ->
                    read.documents[key]?.contentEquals(expected) != true
                }) {
                throw failure
            }
            read
        }
        // Replacing memory with the decoded stored documents picks up the advanced generations and
        // the stamped pending history entries.
        val receipts = ArrayList<Receipt>(keys.size)
        for (key in keys) {
            val document = observed.documents.getValue(key)
            val header = UserSnapshotStore.header(key, document)
            when (key.kind) {
                0 ->
                    installation = UserStateCodec.decodeInstallationState(document)
                1 ->
                    profiles[key.slot] = UserStateCodec.decodeProfileState(document)
                else -> histories[key.slot] = UserStateCodec.decodeListeningHistory(document)
            }
            receipts += Receipt(
                key.kind, key.slot, header.receipt.writerId, header.receipt.sequence,
                header.generation,
            )
        }
        // Keys are cleared only after every document decoded, so a throw above leaves them dirty
        // for a later flush.
        dirty.removeAll(keys)
        cadence.clear()
        saved(receipts)
    }

    // Fails unless id is the open writer and sequence is positive. It returns null for a new
    // change: a different writer in the header, or a sequence above its receipt. Otherwise the
    // call is a replay: ACCEPTED while the document is dirty, SAVED once written. Example: receipt
    // (7, 10) and writer 7 sending sequence 9 gives SAVED when clean.
    private fun duplicate(
        id: Long,
        sequence: Long,
        header: FileHeaderModel,
    ): Result? {
        val active = writer
        require(active == id) { "Closed user-state writer" }
        require(sequence > 0)
        if (header.receipt.writerId != id || sequence > header.receipt.sequence) return null
        val key = UserSnapshotStore.Key(
            if (header.profileSlot == 0) 0
            else 1,
            header.profileSlot,
        )
        return if (key in dirty) Result.ACCEPTED else Result.SAVED
    }

    private fun validateNewBookmarks(
        current: ProfileStateModel,
        next: ProfileStateModel,
    ) {
        // Only saved queues of kind 1 that have bookmarks are checked, and within them only
        // bookmark ids not present in the same queue before.
        for (saved in next.savedQueues.filter {
            it.kind == 1 && it.bookmarks.isNotEmpty()
        }) {
            val oldBookmarks = current.savedQueues
                .firstOrNull { it.id == saved.id }?.bookmarks.orEmpty()
            val oldIds = oldBookmarks.map { it.id }.toSet()
            val fresh = saved.bookmarks.filter { it.id !in oldIds }
            if (fresh.isEmpty()) continue
            // Maps each occurrence id to its item index. getValue below throws when a bookmark
            // names an occurrence absent from the definition.
            val occurrences = saved.definition.items.mapIndexed { index, item ->
                item.occurrenceId to index
            }.toMap()
            // Only durations that are known and positive count as evidence; a missing one is
            // passed to BookMarkSpacing as null.
            val durations = saved.definition.items.mapIndexedNotNull { index, item ->
                item.knownDurationUs?.takeIf { it > 0 }?.let { index to it }
            }.toMap()
            // Each fresh bookmark is tested against every other bookmark in its queue, including
            // other fresh ones.
            for (bookmark in fresh) {
                val existing = saved.bookmarks.filterNot { it.id == bookmark.id }
                    .map { BookMarkPosition(occurrences.getValue(it.occurrenceId), it.positionUs) }
                val mediaIndex = occurrences.getValue(bookmark.occurrenceId)
                val admission = BookMarkSpacing.evaluate(
                    existing,
                    durations,
                    BookMarkPosition(mediaIndex, bookmark.positionUs),
                    durations[mediaIndex],
                    bookmarkMinimumUs,
                )
                require(admission == BookMarkAdmission.ALLOWED) {
                    "Invalid bookmark spacing or missing duration evidence"
                }
            }
        }
    }

    // Pairs each history-recorded checkpoint's attempt id with its item's media, dynamic queue
    // first. Such a queue must be kind 0 and have an attempt id, and its occurrence must be in the
    // execution items; otherwise require or checkNotNull throws.
    private fun qualifications(
        model: ProfileStateModel,
    ): List<Pair<Long, MediaKeyModel>> =
        (listOf(model.dynamicQueue) + model.savedQueues).mapNotNull { queue ->
            val checkpoint = queue.checkpoint
            if (!checkpoint.historyRecorded) null else {
                require(queue.kind == 0)
                val attempt = checkNotNull(checkpoint.attemptId)
                val item = checkNotNull(queue.execution.items.firstOrNull {
                    it.occurrenceId == checkpoint.occurrenceId
                })
                attempt to item.mediaId
            }
        }

    private fun newQualifications(
        current: ProfileStateModel,
        next: ProfileStateModel,
    ): List<Pair<Long, MediaKeyModel>> {
        // Rejects an attempt id that reappears with different media, then returns only the pairs
        // absent before, so an already recorded checkpoint yields nothing new.
        val old = qualifications(current).toSet()
        val new = qualifications(next)
        for (item in new) {
            require(old.none { it.first == item.first && it.second != item.second }) {
                "Attempt identity was reused for another media"
            }
        }
        return new.filter { it !in old }
    }

    // Every mark tells the cadence about the change, which moves the flush deadline.
    private fun mark(key: UserSnapshotStore.Key) {
        dirty += key
        cadence.changed(now())
    }

    private fun encode(
        keys: Set<UserSnapshotStore.Key>,
        advance: Boolean,
    ): Map<UserSnapshotStore.Key, ByteArray> =
        keys.associateWith { key ->
            when (key.kind) {
                0 -> installation.let {
                    UserStateCodec.encode(it.copy(header = advanceGeneration(advance, it.header)))
                }
                1 -> profile(key.slot).let {
                    UserStateCodec.encode(it.copy(header = advanceGeneration(advance, it.header)))
                }
                else -> {
                    // Pending entries take the new generation. An entry is then dropped once
                    // historyDecay raised to its generation age falls below 0.01, and the last 382
                    // are kept. Age 0 gives weight 1, so fresh entries always survive the filter.
                    val history = history(key.slot)
                    val header = advanceGeneration(advance, history.header)
                    val entries = history.entries.map {
                        if (it.generation == PENDING_GENERATION) it.copy(generation = header.generation) else it
                    }.filter {
                        Math.pow(historyDecay, (header.generation - it.generation).toDouble()) >= 0.01
                    }.takeLast(UserStateValidation.CAPACITY)
                    val bytes = UserStateCodec.encode(history.copy(header = header, entries = entries))
                    // The encoded history must not exceed 12288 bytes and is zero-padded up to a
                    // multiple of 4096: 5000 bytes becomes 8192, and 4096 stays 4096.
                    require(bytes.size <= UserStateValidation.HISTORY_BYTES)
                    val padded = ((bytes.size + UserStateValidation.ALIGNMENT - 1) / UserStateValidation.ALIGNMENT) * UserStateValidation.ALIGNMENT
                    bytes.copyOf(padded)
                }
            }
        }

    // addExact throws on overflow instead of letting the generation wrap to a negative value.
    private fun advanceGeneration(advance: Boolean, header: FileHeaderModel): FileHeaderModel =
        if (advance) header.copy(generation = Math.addExact(header.generation, 1L)) else header

    companion object {
        // History entries carry this generation until their file is next written.
        private const val PENDING_GENERATION = -1L
    }
}
