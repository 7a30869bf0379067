/*
 * Application modes; only AAOS restricts bookmark actions in BookmarkActionPolicy.
 */
package link.roadio.riff.player.core.settings

enum class ApplicationMode {
    AAOS,
    AUTOMOTIVE,
    PHONE,
}
