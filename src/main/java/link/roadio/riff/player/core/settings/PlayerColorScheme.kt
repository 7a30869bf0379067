/*
 * Player colour scheme choices; PlayerSettings defaults to SYSTEM.
 */
package link.roadio.riff.player.core.settings

enum class PlayerColorScheme {
    DAY,
    NIGHT,
    SYSTEM,
}
