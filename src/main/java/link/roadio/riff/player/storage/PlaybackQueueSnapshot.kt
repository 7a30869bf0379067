/*
 * Holds one immutable playback queue state: its revision, kind, source profile, occurrences and
 * checkpoint, with optional context fields that default to null, false or empty.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId

/**
 * Being a data class, equals and copy cover every field, so snapshots differing only in a flag
 * such as completed compare unequal.
 */
data class PlaybackQueueSnapshot(
    val revisionId: Long,
    val kind: PlaybackQueueKind,
    val sourceProfileId: Int,
    val temporary: Boolean,
    val occurrences: List<PlaybackQueueOccurrence>,
    val checkpoint: PlaybackCheckpoint,
    val contextKey: String? = null,
    val albumContext: Boolean = false,
    val bookTitleContext: Boolean = false,
    val bookTitleName: String? = null,
    val bookTitleMembers: List<MediaId> = emptyList(),
    val bookQueueOrdinals: List<Int> = emptyList(),
    val queueId: Long? = null,
    val audiobook: Boolean = false,
    val attemptId: Long? = null,
    val historyRecorded: Boolean = false,
    val completed: Boolean = false,
    val navigation: PlaybackQueueNavigation? = null,
)
