/*
 * Three preference states; NEUTRAL is declared first, so its ordinal is 0.
 */
package link.roadio.riff.player.storage

enum class StoredPreference { NEUTRAL, DISLIKED, LIKED }
