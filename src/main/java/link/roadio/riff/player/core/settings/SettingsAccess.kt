package link.roadio.riff.player.core.settings

/** Settings availability. */
enum class SettingsAccess { ALLOWED, RECOVERY_REQUIRED, BLOCKED }
