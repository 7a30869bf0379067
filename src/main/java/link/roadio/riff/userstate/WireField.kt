/*
 * One schema field: type string, struct byte offset or table slot, and required flag.
 */
package link.roadio.riff.userstate

data class WireField(
    val index: Int,
    val type: String,
    val required: Boolean = false,
)
