/*
 * Decides whether bookmark actions are allowed from mode and motion.
 */
package link.roadio.riff.player.core.settings

data class BookmarkActionPolicy(
    val mode: ApplicationMode,
    val motion: MotionRestriction,
) {
    /**
     * AAOS allows them only when motion is UNRESTRICTED, so UNKNOWN blocks them; other modes
     * always allow them.
     */
    val allowed: Boolean
        get() = mode != ApplicationMode.AAOS || motion == MotionRestriction.UNRESTRICTED
}
