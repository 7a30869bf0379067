/*
 * Models one queue revision as its items plus a lookup derived from their occurrence ids.
 */
package link.roadio.riff.userstate.model

import link.roadio.riff.userstate.sortedOrdinals

/**
 * With the default lookup, construction throws IllegalStateException if any item lacks an
 * occurrenceId.
 */
data class QueueRevisionModel(
    val id: Long? = null,
    val items: List<QueueItemModel> = emptyList(),
    val occurrenceLookup: List<Int> = sortedOrdinals(items.size) { checkNotNull(items[it].occurrenceId) },
)
