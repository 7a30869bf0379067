/*
 * Database rebuild choice with two values, AU and IA.
 */
package link.roadio.riff.player.core.settings

enum class PlayerDatabaseRebuild {
    AU,
    IA,
}
