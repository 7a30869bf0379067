/*
 * Immutable key pairing an Int kind with an optional object id or media key.
 */
package link.roadio.riff.userstate.model

data class ObjectKeyModel(
    val kind: Int = 0,
    val objectId: Long? = null,
    val mediaId: MediaKeyModel? = null,
)
