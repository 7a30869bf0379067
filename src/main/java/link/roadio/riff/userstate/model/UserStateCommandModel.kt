/*
 * Bundles a batch of writes with optional root and writer ids; protocolVersion defaults to 1,
 * where the other models' versions default to zero.
 */
package link.roadio.riff.userstate.model

data class UserStateCommandModel(
	val protocolVersion: Int = 1,
	val rootId: Long? = null,
	val writerId: Long? = null,
	val writes: List<UserStateWriteModel> = emptyList(),
)
