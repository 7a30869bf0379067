/*
 * Result of SettingsAccessPolicy.entry; BLOCKED means no gesture is offered.
 */
package link.roadio.riff.player.core.settings

/** The currently presentable entry method for settings. */
enum class SettingsEntry {
    PRESS,
    LONG_PRESS,
    RECOVERY_HOLD,
    BLOCKED
}
