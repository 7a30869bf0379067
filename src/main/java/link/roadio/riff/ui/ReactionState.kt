/*
 * Holds a reaction preference, neutral by default, and an own-ban flag.
 */
package link.roadio.riff.ui

data class ReactionState(
    val preference: Preference = Preference.NEUTRAL,
    val ownBanned: Boolean = false,
)
