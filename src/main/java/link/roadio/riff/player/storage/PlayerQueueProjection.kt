/*
 * Projects a stored queue model into the player's views. snapshot builds the playback snapshot
 * with its occurrences, checkpoint and navigation, queueContext picks the context key, and
 * playlist builds the permanent-playlist form of the definition list. Ordinal lookups go through
 * OccurrenceOrdinals, built from a list size, a lookup and a per-index id accessor. Every
 * occurrence id, the request id and the required playlist ids must be non-null; a model missing
 * one fails with "Required value was null." instead of yielding a partial view.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.userstate.BoundedReadList
import link.roadio.riff.userstate.OccurrenceOrdinals
import link.roadio.riff.userstate.model.QueueStateModel

fun snapshot(
    q: QueueStateModel,
    slot: Int,
): PlaybackQueueSnapshot {
    val checkpoint = q.checkpoint
    // Three ordinal indexes are built, each for a different order: execution order, the
    // checkpoint's shuffle order, and definition order, which only book queues use.
    val execution = OccurrenceOrdinals(q.execution.items.size, q.execution.occurrenceLookup) { q.execution.items[it].occurrenceId ?: error("Required value was null.") }
    val shuffle = OccurrenceOrdinals(checkpoint.shuffleOrder.size, checkpoint.shuffleLookup, checkpoint.shuffleOrder::get)
    val definitionOrdinals = OccurrenceOrdinals(q.definition.items.size, q.definition.occurrenceLookup) { q.definition.items[it].occurrenceId ?: error("Required value was null.") }
    val occurrences = BoundedReadList(q.execution.items.size) { index ->
        val item = q.execution.items[index]
        val occurrenceId = item.occurrenceId ?: error("Required value was null.")
        PlaybackQueueOccurrence(
            occurrenceId = occurrenceId,
            mediaId = item.mediaId.media(),
            ordinal = index,
            shuffleOrdinal = shuffle.find(occurrenceId) ?: index,
        )
    }
    return PlaybackQueueSnapshot(
        revisionId = q.execution.id ?: error("Required value was null."),
        kind = if (q.id == null) PlaybackQueueKind.MANUAL else PlaybackQueueKind.PERMANENT_PLAYLIST,
        sourceProfileId = slot,
        temporary = q.id == null,
        occurrences = occurrences,
        checkpoint = PlaybackCheckpoint(
            occurrenceId = checkpoint.occurrenceId,
            positionMs = checkpoint.positionUs / 1_000L,
            playWhenReady = checkpoint.playRequested,
            repeat = checkpoint.repeatEnabled,
            shuffle = checkpoint.shuffleEnabled,
            chosenBindingId = checkpoint.preferredBindingKey,
        ),
        contextKey = queueContext(q),
        albumContext = q.titleId != null,
        bookTitleContext = q.kind == 1 && q.titleId != null,
        bookTitleName = q.name,
        bookTitleMembers = if (q.kind == 1) BoundedReadList(q.definition.items.size) { q.definition.items[it].mediaId.media() } else emptyList(),
        bookQueueOrdinals = if (q.kind == 1) BoundedReadList(q.execution.items.size) { definitionOrdinals.find(q.execution.items[it].occurrenceId ?: error("Required value was null.")) ?: -1 } else emptyList(),
        queueId = q.id,
        audiobook = q.kind == 1,
        attemptId = checkpoint.attemptId,
        historyRecorded = checkpoint.historyRecorded,
        completed = checkpoint.completed,
        navigation = object : PlaybackQueueNavigation {
            override fun ordinal(value: Long): Int? = execution.find(value)
            // Positions past the end of the shuffle order come back unchanged. Otherwise the id at
            // that shuffle position is found in execution order: shuffle order [30, 10, 20] over
            // execution ids [10, 20, 30] maps position 0 to 2. An id that is absent from execution
            // throws.
            override fun shuffled(position: Int): Int {
                val value = checkpoint.shuffleOrder.getOrNull(position) ?: return position
                return execution.find(value) ?: error("Required value was null.")
            }
        },
    )
}

/**
 * The branch order decides the key: a book with a title uses the album key even when it also has
 * an id, then any id gives a playlist key, then a bare title gives the album key, and otherwise
 * the result is null.
 */
fun queueContext(q: QueueStateModel): String? = when {
    q.kind == 1 && q.titleId != null -> albumKey(checkNotNull(q.titleId))
    q.id != null -> "playlist:${q.id}"
    q.titleId != null -> albumKey(checkNotNull(q.titleId))
    else -> null
}

fun playlist(q: QueueStateModel): PermanentPlaylist {
    val ordinals = OccurrenceOrdinals(q.definition.items.size, q.definition.occurrenceLookup) { q.definition.items[it].occurrenceId ?: error("Required value was null.") }
    return PermanentPlaylist(
        playlistId = q.id ?: error("Required value was null."),
        name = q.name.orEmpty(),
        revisionId = q.definition.id ?: error("Required value was null."),
        occurrences = BoundedReadList(q.definition.items.size) { index ->
            val item = q.definition.items[index]
            PlaylistOccurrence(item.occurrenceId ?: error("Required value was null."), index, item.mediaId.media())
        },
        kind = if (q.kind == 1) PlaylistKind.BOOK else PlaylistKind.MUSIC,
        titleKey = q.titleId?.let { albumKey(it) },
        marks = BoundedReadList(q.bookmarks.size) { index ->
            val bookmark = q.bookmarks[index]
            // A bookmark with no occurrence, or one not found in the definition, gets ordinal -1.
            BookmarkMark(bookmark.id ?: error("Required value was null."), bookmark.occurrenceId?.let { ordinals.find(it) } ?: -1, bookmark.positionUs, bookmark.label)
        },
    )
}
