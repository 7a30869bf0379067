/*
 * Pairs a preference with an own-ban flag; defaults are NEUTRAL and false.
 */
package link.roadio.riff.player.storage

data class StoredReaction(val preference: StoredPreference = StoredPreference.NEUTRAL, val ownBanned: Boolean = false)
