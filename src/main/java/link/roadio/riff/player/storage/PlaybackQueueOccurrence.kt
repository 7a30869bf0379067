/*
 * One queue entry, holding a media id with separate ordinals for normal and shuffled order.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId

data class PlaybackQueueOccurrence(
    val occurrenceId: Long,
    val ordinal: Int,
    val shuffleOrdinal: Int,
    val mediaId: MediaId,
)
