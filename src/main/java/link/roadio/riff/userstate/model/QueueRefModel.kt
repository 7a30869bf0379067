/*
 * Immutable reference to a queue by an optional Long id, null by default.
 */
package link.roadio.riff.userstate.model

data class QueueRefModel(
    val id: Long? = null,
)
