/*
 * Lists the files under an optional root id, tagged with a format version that defaults to zero.
 */
package link.roadio.riff.userstate.model

data class StateManifestModel(
	val formatVersion: Int = 0,
	val rootId: Long? = null,
	val files: List<FileRefModel> = emptyList(),
)
