/*
 * Backlight dimming modes; PlayerSettings defaults to AUTO.
 */
package link.roadio.riff.player.core.settings

enum class PlayerDimBacklightMode {
    OFF,
    DAY,
    NIGHT,
    AUTO,
}
