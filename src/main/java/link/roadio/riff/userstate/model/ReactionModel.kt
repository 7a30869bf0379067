/*
 * Records a reaction to one target as an integer preference and a banned flag, defaulting to zero
 * and false.
 */
package link.roadio.riff.userstate.model

data class ReactionModel(
	val target: ObjectKeyModel = ObjectKeyModel(),
	val preference: Int = 0,
	val banned: Boolean = false,
)
