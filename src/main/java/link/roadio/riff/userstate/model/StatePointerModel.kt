/*
 * Refers to a manifest by id, with a byte length and an xxh364 string that default to zero and
 * empty.
 */
package link.roadio.riff.userstate.model

data class StatePointerModel(
	val formatVersion: Int = 0,
	val manifestId: Long? = null,
	val byteLength: Long = 0L,
	val xxh364: String = "",
)
