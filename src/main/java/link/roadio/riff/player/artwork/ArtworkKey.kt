/*
 * Equality compares all four ids, so any change yields a distinct key.
 */
package link.roadio.riff.player.artwork

data class ArtworkKey(
    val queueRevisionId: Long,
    val occurrenceId: Long,
    val bindingId: Long,
    val sourceGeneration: Long,
)
