/*
 * Choice among DIAGONAL, CARD and AUTO; PlayerSettings defaults to AUTO.
 */
package link.roadio.riff.player.core.settings

enum class PlayerDiagonalChoice {
    DIAGONAL,
    CARD,
    AUTO,
}
