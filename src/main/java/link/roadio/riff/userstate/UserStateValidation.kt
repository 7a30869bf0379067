/*
 * Validates decoded user-state models by calling require, which throws IllegalArgumentException,
 * and checkNotNull, which throws IllegalStateException, at the first broken rule. The models
 * checked are file headers, media and object keys, queues with their revisions and checkpoints,
 * profiles, listening histories and installation state. queue and profile are built from the
 * smaller checks header, media, key and revision. qualifications maps each history-recording
 * attempt in a profile to the media it plays. transition decodes the profile and history blobs of
 * slots 1..3 from two adjacent store maps and compares their qualifications. Nothing is kept
 * between calls.
 */
package link.roadio.riff.userstate

import link.roadio.riff.userstate.model.FileHeaderModel
import link.roadio.riff.userstate.model.InstallationStateModel
import link.roadio.riff.userstate.model.ListeningHistoryModel
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.ObjectKeyModel
import link.roadio.riff.userstate.model.ProfileStateModel
import link.roadio.riff.userstate.model.QueueRevisionModel
import link.roadio.riff.userstate.model.QueueStateModel
import link.roadio.riff.userstate.model.UserStateCodec

internal object UserStateValidation {
    const val ALIGNMENT = 4096
    const val HISTORY_BYTES = 12_288

    // Maximum number of entries in one listening history.
    const val CAPACITY = 382
    const val HISTORY_DECAY = 0.9892280131939755
    const val HISTORY_WEIGHT = 46.41669257526021

    /**
     * Only format version 1 passes. profile and history pass the header's own slot here, so they
     * range-check the slot themselves, while installation requires slot 0.
     */
    fun header(header: FileHeaderModel, slot: Int) {
        require(header.formatVersion == 1 && header.profileSlot == slot)
        require(header.generation >= 0L && header.receipt.sequence >= 0L)
    }

    /**
     * A nonzero lo is accepted only when loPresent is set, so an absent low half is always stored
     * as 0.
     */
    fun media(media: MediaKeyModel) {
        require(media.loPresent || media.lo == 0L)
    }

    /**
     * Kind 0 targets media and carries only a media key, while kinds 1..4 carry only an object id.
     * A kind-0 key without a media id throws IllegalStateException from checkNotNull, not
     * IllegalArgumentException.
     */
    fun key(key: ObjectKeyModel) {
        require(key.kind in 0..4)
        if (key.kind == 0) {
            require(key.objectId == null)
            media(checkNotNull(key.mediaId))
        } else {
            require(key.objectId != null && key.mediaId == null)
        }
    }

    /**
     * Checks one queue revision. Exact identity checks run only when [ids]
     * is present.
     */
    private fun revision(value: QueueRevisionModel, ids: ContentIds?) {
        require(value.id != null)
        // The lookup is checked against the item count, and the lambda maps an ordinal to that
        // item's occurrence id, throwing if any id is null.
        validateOrdinalIndex(
            order = value.occurrenceLookup,
            size = value.items.size,
        ) { checkNotNull(value.items[it].occurrenceId) }
        // The revision id must equal the id derived from its items, so changing the item list
        // without recomputing the id fails.
        ids?.let { require(value.id == it.queueRevision(value.items)) { "Invalid execution/definition identity" } }
        // Occurrence ids must be unique within a revision, so two items sharing one occurrence id
        // fail.
        require(value.items.map { checkNotNull(it.occurrenceId) }.distinct().size == value.items.size)
        value.items.forEach {
            media(it.mediaId)
            // -1 marks an unknown duration, and zero or any other negative value is rejected.
            require(it.knownDurationUs == -1L || it.knownDurationUs > 0L)
        }
    }

    /**
     * saved picks the rules for a named saved queue or the unsaved dynamic queue. A saved queue
     * needs an id, a non-empty definition and a non-blank name, while an unsaved queue may hold no
     * bookmarks.
     */
    fun queue(queue: QueueStateModel, saved: Boolean, ids: ContentIds? = null) {
        require(queue.kind in 0..1)
        require(!saved || queue.id != null)
        require(saved || queue.bookmarks.isEmpty())
        revision(queue.definition, ids)
        revision(queue.execution, ids)
        require(!saved || queue.definition.items.isNotEmpty())
        // Kind 0 never has bookmarks and kind 1 never shuffles, so bookmarks can only exist on
        // saved kind-1 queues.
        if (queue.kind == 0) {
            require(queue.bookmarks.isEmpty())
            require(!saved || queue.creationId != null)
        } else {
            require(!queue.checkpoint.shuffleEnabled)
            require(!saved || queue.titleId != null)
        }

        val checkpoint = queue.checkpoint
        validateOrdinalIndex(
            order = checkpoint.shuffleLookup,
            size = checkpoint.shuffleOrder.size,
        ) { checkpoint.shuffleOrder[it] }
        // The checkpoint must point at the execution revision, not the definition.
        require(checkpoint.revisionId == queue.execution.id && checkpoint.positionUs >= 0L)
        val occurrences = queue.execution.items.map { it.occurrenceId }
        // An empty execution allows no current occurrence and only position 0.
        if (occurrences.isEmpty()) {
            require(checkpoint.occurrenceId == null && checkpoint.positionUs == 0L)
        } else {
            require(checkpoint.occurrenceId != null && checkpoint.occurrenceId in occurrences)
        }
        // With shuffle on, the order must cover exactly the execution's occurrences. For
        // occurrences [a,b,c], the order [c,a,b] passes, while [a,a,b] fails because its set is
        // {a,b}.
        require(
            !checkpoint.shuffleEnabled ||
                (
                    checkpoint.shuffleOrder.size == occurrences.size &&
                        checkpoint.shuffleOrder.toSet() == occurrences.toSet()
                    ),
        )
        // qualifications relies on this, since only kind-0 queues with an attempt id may record
        // history.
        require(
            !checkpoint.historyRecorded ||
                (checkpoint.attemptId != null && queue.kind == 0),
        )
        // An order may remain while shuffle is off, but only if it still matches the current
        // execution.
        require(
            checkpoint.shuffleOrder.isEmpty() ||
                (
                    checkpoint.shuffleOrder.size == occurrences.size &&
                        checkpoint.shuffleOrder.toSet() == occurrences.toSet()
                    ),
        )
        require(!saved || queue.name?.isNotBlank() == true)

        // Bookmark ids are unique, and each bookmark points into the definition revision, not the
        // execution, at a non-negative position.
        require(queue.bookmarks.map { checkNotNull(it.id) }.distinct().size == queue.bookmarks.size)
        val occurrenceSet = queue.definition.items.map { it.occurrenceId }.toSet()
        queue.bookmarks.forEach {
            require(it.positionUs >= 0L && it.occurrenceId != null && it.occurrenceId in occurrenceSet)
        }
    }

    fun profile(profile: ProfileStateModel, ids: ContentIds? = null) {
        require(profile.header.profileSlot in 1..3)
        header(profile.header, profile.header.profileSlot)
        with(profile.settings) {
            require(theme in 0..2 && contentMode in 0..1)
            require(audiobookSpeedTenths in 7..15)
            require(aiQueueSize in setOf(10, 20, 50))
            // At most two of the three band bits may be set: 5 (0b101) passes and 7 fails.
            require(aiPteBands in 0..7 && java.lang.Integer.bitCount(aiPteBands) <= 2)
            require(aiArousal.isFinite() && aiArousal in -1.0..1.0)
            require(aiValence.isFinite() && aiValence in -1.0..1.0)
        }

        // The dynamic queue never has an id, unlike saved queues.
        require(profile.dynamicQueue.id == null)
        queue(profile.dynamicQueue, saved = false, ids = ids)
        require(profile.savedQueues.map { checkNotNull(it.id) }.distinct().size == profile.savedQueues.size)
        profile.savedQueues.forEach { saved ->
            queue(saved, saved = true, ids = ids)
            // With ids given, a saved queue's id is derived from the slot plus its title or
            // creation id. A bookmark's id is derived from the slot, queue id, occurrence and
            // position, so moving a bookmark changes its expected id.
            ids?.let {
                val expected = if (saved.kind == 1) {
                    it.savedBookQueue(profile.header.profileSlot, checkNotNull(saved.titleId))
                } else {
                    it.savedMusicQueue(profile.header.profileSlot, checkNotNull(saved.creationId))
                }
                require(saved.id == expected) { "Invalid saved queue identity" }
                saved.bookmarks.forEach { bookmark ->
                    require(
                        bookmark.id == it.bookmark(
                            profile.header.profileSlot,
                            checkNotNull(saved.id),
                            checkNotNull(bookmark.occurrenceId),
                            bookmark.positionUs,
                        ),
                    ) { "Invalid bookmark identity" }
                }
            }
        }
        // At most one saved book queue may exist per title.
        val bookTitles = profile.savedQueues
            .filter { it.kind == 1 }
            .map { checkNotNull(it.titleId) }
        require(bookTitles.distinct().size == bookTitles.size)
        // A lastQueue with an id must name one of the saved queues.
        profile.lastQueue?.id?.let { id ->
            require(profile.savedQueues.any { it.id == id })
        }

        profile.reactions.forEach { key(it.target); require(it.preference in 0..2) }
        profile.classifications.forEach { key(it.target); require(it.kind in 0..1) }
        // Each target may carry at most one reaction and at most one classification.
        require(profile.reactions.map { it.target }.distinct().size == profile.reactions.size)
        require(profile.classifications.map { it.target }.distinct().size == profile.classifications.size)
    }

    fun history(history: ListeningHistoryModel) {
        require(history.header.profileSlot in 1..3)
        header(history.header, history.header.profileSlot)
        // An empty entry list passes.
        require(history.entries.size <= CAPACITY)
        // Generations must not decrease from entry to entry, starting from 0, and no entry may
        // exceed the header generation.
        var previous = 0L
        history.entries.forEach { entry ->
            require(previous <= entry.generation && entry.generation <= history.header.generation)
            previous = entry.generation
            // The top byte holds the flags and the low 56 bits must be zero. Bit 0 says mediaLo is
            // present, bits 1..2 hold the slot, and bits 3..7 are zero. Slot 2 with lo present
            // gives flags 0b101 = 5.
            val flags = entry.flagsData ushr 56
            require((entry.flagsData and 0x00ff_ffff_ffff_ffffL) == 0L)
            require((flags and 0xf8L) == 0L && (entry.flagsData ushr 57).toInt() == history.header.profileSlot)
            require((flags and 1L) != 0L || entry.mediaLo == 0L)
        }
    }

    fun qualifications(profile: ProfileStateModel): Map<Long, MediaKeyModel> {
        return (listOf(profile.dynamicQueue) + profile.savedQueues)
            .mapNotNull { queue ->
                if (!queue.checkpoint.historyRecorded) null else {
                    require(queue.kind == 0)
                    // The attempt's media is that of the execution item at the checkpoint
                    // occurrence. checkNotNull throws if no such item exists.
                    checkNotNull(queue.checkpoint.attemptId) to checkNotNull(
                        queue.execution.items
                            .firstOrNull { it.occurrenceId == queue.checkpoint.occurrenceId },
                    ).mediaId
                }
            }.also {
                // An attempt id may appear in only one queue, so toMap never drops a duplicate
                // silently.
                require(it.map(Pair<Long, *>::first).distinct().size == it.size) { "An attempt belongs to one queue" }
            }.toMap()
    }

    /**
     * Checks a transition between adjacent stored states. New stores begin
     * without playback history, and newly qualified attempts must be published
     * together with history entries that record their starts.
     */
    fun transition(
        prior: Map<UserSnapshotStore.Key, ByteArray>?,
        next: Map<UserSnapshotStore.Key, ByteArray>,
        replaced: Set<UserSnapshotStore.Key>,
    ) {
        for (slot in 1..3) {
            // The profile blob is read from kind 1 and the history blob from kind 2. getValue
            // throws NoSuchElementException if either is missing from next or prior.
            val profileKey = UserSnapshotStore.Key(1, slot)
            val historyKey = UserSnapshotStore.Key(2, slot)
            val currentProfile = UserStateCodec.decodeProfileState(next.getValue(profileKey))
            val currentHistory =
                UserStateCodec.decodeListeningHistory(next.getValue(historyKey))
            // With no prior state, no slot may start with history entries or recorded attempts.
            if (prior == null) {
                require(currentHistory.entries.isEmpty() && qualifications(currentProfile).isEmpty()) {
                    "New stores begin without playback history"
                }
                continue
            }
            val before = qualifications(UserStateCodec.decodeProfileState(prior.getValue(profileKey)))
            val after = qualifications(currentProfile)
            // An attempt present before must keep its media.
            after.forEach { (id, media) ->
                require(before[id] == null || before[id] == media) { "Attempt media changed" }
            }
            // created holds the media of attempts that are new in this transition.
            val created = after.filterKeys { it !in before }.values
            // If history was not rewritten, no new attempt may appear.
            if (historyKey !in replaced) {
                require(created.isEmpty()) { "Qualification requires atomic history publication" }
                continue
            }

            // A history write must come with a profile write from the same writer, and the
            // profile's sequence must not be behind the history's.
            require(profileKey in replaced)
            require(
                currentProfile.header.receipt.writerId ==
                    currentHistory.header.receipt.writerId &&
                    currentProfile.header.receipt.sequence >=
                    currentHistory.header.receipt.sequence,
            )
            // Entries stamped with the header generation are the starts appended by this write.
            val starts = currentHistory.entries.filter {
                it.generation == currentHistory.header.generation
            }
            require(starts.isNotEmpty()) { "History cannot advance without starts" }
            val priorHistory = UserStateCodec.decodeListeningHistory(prior.getValue(historyKey))
            val retained = currentHistory.entries.filterNot {
                it.generation == currentHistory.header.generation
            }
            // The retained entries must be a suffix of the prior entries, so the oldest may drop
            // out. For prior [e1..e5], [e3,e4,e5] passes and [e2,e4,e5] fails.
            require(retained == priorHistory.entries.takeLast(retained.size)) { "Retained history was rewritten" }
            // Once the starts reach CAPACITY (382), the per-media count check is skipped.
            // Otherwise two created attempts with lo 9 need at least two starts with mediaLo 9.
            if (starts.size < CAPACITY) {
                val startCounts = starts.groupingBy { it.mediaLo }.eachCount()
                val createdCounts = created.groupingBy { it.lo }.eachCount()
                createdCounts.forEach { (lo, count) ->
                    require((startCounts[lo] ?: 0) >= count) { "Qualification has no history append" }
                }
            }
        }
    }

    fun installation(state: InstallationStateModel) {
        // Installation state always uses header slot 0.
        header(state.header, 0)
        require(state.activeProfileSlot in 1..3 && state.playbackProfileSlot in 0..3)
        require(state.diagonalMode in 0..2 && state.dimBacklight in 0..3)
        require(state.replayGainMode in 0..2)
        require(state.replayGainTarget in setOf(0, 16, 18, 23))
        // diagonalMode sets how many calibrations exist: 0 has none, 1 has X only, and 2 has both.
        when (state.diagonalMode) {
            0 -> require(state.calibrationPpiX == null && state.calibrationPpiY == null)
            1 -> {
                require(state.calibrationPpiX != null && state.calibrationPpiY == null)
            }
            2 -> require(state.calibrationPpiX != null && state.calibrationPpiY != null)
        }
        // Any calibration given must be finite and above zero.
        state.calibrationPpiX?.let { require(it.isFinite() && it > 0f) }
        state.calibrationPpiY?.let { require(it.isFinite() && it > 0f) }
    }
}
