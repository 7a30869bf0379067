/*
 * Where player data is kept; PlayerSettings defaults to HU.
 */
package link.roadio.riff.player.core.settings

enum class PlayerDataLocation {
    HU,
    SD,
}
