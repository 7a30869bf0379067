/*
 * Motion states read by BookmarkActionPolicy; only UNRESTRICTED permits AAOS bookmarks.
 */
package link.roadio.riff.player.core.settings

enum class MotionRestriction {
    UNRESTRICTED,
    RESTRICTED,
    UNKNOWN,
}
