/*
 * Holds the saved playback point of a queue: its revision, occurrence, position in microseconds,
 * play/repeat/shuffle flags and shuffle order, plus a lookup derived from that order.
 */
package link.roadio.riff.userstate.model

import link.roadio.riff.userstate.sortedOrdinals

/**
 * shuffleLookup is computed from shuffleOrder only at construction, and copy() keeps the old
 * lookup unless a new one is passed.
 */
data class CheckpointModel(
    val revisionId: Long? = null,
    val occurrenceId: Long? = null,
    val positionUs: Long = 0L,
    val playRequested: Boolean = false,
    val repeatEnabled: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val shuffleOrder: List<Long> = emptyList(),
    val preferredBindingKey: Long? = null,
    val completed: Boolean = false,
    val attemptId: Long? = null,
    val historyRecorded: Boolean = false,
    val shuffleLookup: List<Int> = sortedOrdinals(shuffleOrder.size) { shuffleOrder[it] },
)
