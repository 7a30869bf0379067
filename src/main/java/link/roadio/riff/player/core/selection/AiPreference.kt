/*
 * Three preference states: neutral, disliked and liked, in that order.
 */
package link.roadio.riff.player.core.selection

enum class AiPreference {
    NEUTRAL,
    DISLIKED,
    LIKED,
}
