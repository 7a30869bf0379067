/*
 * Pairs a queue snapshot with its planned occurrences, keyed by Long id.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.storage.PlaybackQueueSnapshot

internal data class QueueExecutionPlan(
    val queue: PlaybackQueueSnapshot,
    val occurrences: Map<Long, PlannedOccurrence>,
)
