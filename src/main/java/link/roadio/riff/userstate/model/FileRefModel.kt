/*
 * Immutable file reference in which objectId alone is nullable and defaults to null, while the
 * other fields default to zero or an empty string.
 */
package link.roadio.riff.userstate.model

data class FileRefModel(
    val kind: Int = 0,
    val profileSlot: Int = 0,
    val generation: Long = 0,
    val objectId: Long? = null,
    val byteLength: Long = 0,
    val xxh364: String = ""
)
