/*
 * Bundles a queue plan with its occurrences, media items, start index and shuffle order as one
 * immutable value.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.MediaItem
import link.roadio.riff.player.storage.PlaybackQueueOccurrence

internal data class PreparedQueue(
    val plan: QueueExecutionPlan,
    val occurrences: List<PlaybackQueueOccurrence>,
    val items: List<MediaItem>,
    val startIndex: Int,
    val shuffleOrder: List<Int>,
)
