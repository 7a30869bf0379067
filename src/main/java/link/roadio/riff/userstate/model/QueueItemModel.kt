/*
 * Immutable queue entry; knownDurationUs defaults to -1 and occurrenceId to null.
 */
package link.roadio.riff.userstate.model

data class QueueItemModel(
    val occurrenceId: Long? = null,
    val mediaId: MediaKeyModel = MediaKeyModel(),
    val label: String = "",
    val knownDurationUs: Long = -1L,
)
