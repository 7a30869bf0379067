/*
 * Maps each application mode to the default gesture that SettingsAccessPolicy takes as
 * entryStrategy and combines with its computed access to choose an entry.
 */
package link.roadio.riff.player.core.settings

/** The settings gesture used for each application mode. */
enum class SettingsEntryStrategy {
    PRESS,
    LONG_PRESS,
    MOTION,
    MOTION_WITH_RECOVERY;

    companion object {
        fun forMode(mode: ApplicationMode): SettingsEntryStrategy =
            when (mode) {
                ApplicationMode.PHONE -> LONG_PRESS
                ApplicationMode.AUTOMOTIVE -> MOTION_WITH_RECOVERY
                ApplicationMode.AAOS -> MOTION
            }
    }
}
