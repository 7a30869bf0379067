/*
 * Decides from the application mode, the motion restriction and its source whether settings may
 * open, which gesture shows them, and whether playlists may change. Both properties are recomputed
 * from the immutable fields on every read. entry depends on access and on entryStrategy, which
 * defaults to SettingsEntryStrategy.forMode(mode).
 */
package link.roadio.riff.player.core.settings

data class SettingsAccessPolicy(
    val mode: ApplicationMode,
    val motion: MotionRestriction,
    val source: RestrictionSource,
    val recoveryAuthorized: Boolean = false,
    val entryStrategy: SettingsEntryStrategy = SettingsEntryStrategy.forMode(mode)
) {
    val access: SettingsAccess
        get() = when (mode) {
            ApplicationMode.PHONE -> SettingsAccess.ALLOWED
            ApplicationMode.AUTOMOTIVE -> when (motion) {
                MotionRestriction.UNRESTRICTED -> SettingsAccess.ALLOWED
                MotionRestriction.RESTRICTED -> SettingsAccess.BLOCKED
                // Unknown motion blocks when a restriction source exists. With no source,
                // recoveryAuthorized lifts the block; otherwise the result is RECOVERY_REQUIRED.
                MotionRestriction.UNKNOWN ->
                    if (source != RestrictionSource.UNAVAILABLE) {
                        SettingsAccess.BLOCKED
                    } else if (recoveryAuthorized) {
                        SettingsAccess.ALLOWED
                    } else {
                        SettingsAccess.RECOVERY_REQUIRED
                    }
            }
            // AAOS ignores the source and recovery: anything but UNRESTRICTED blocks.
            ApplicationMode.AAOS ->
                if (motion == MotionRestriction.UNRESTRICTED) {
                    SettingsAccess.ALLOWED
                } else {
                    SettingsAccess.BLOCKED
                }
        }

    val entry: SettingsEntry
        get() = when {
            // Blocked access overrides every strategy, so this branch must stay first.
            access == SettingsAccess.BLOCKED -> SettingsEntry.BLOCKED
            // Fixed gestures need full ALLOWED access, so RECOVERY_REQUIRED becomes BLOCKED here.
            entryStrategy == SettingsEntryStrategy.PRESS ->
                if (access == SettingsAccess.ALLOWED) {
                    SettingsEntry.PRESS
                } else {
                    SettingsEntry.BLOCKED
                }
            entryStrategy == SettingsEntryStrategy.LONG_PRESS ->
                if (access == SettingsAccess.ALLOWED) {
                    SettingsEntry.LONG_PRESS
                } else {
                    SettingsEntry.BLOCKED
                }
            motion == MotionRestriction.UNRESTRICTED && access == SettingsAccess.ALLOWED ->
                SettingsEntry.PRESS
            // Example: AUTOMOTIVE mode, UNKNOWN motion, an UNAVAILABLE source and the default
            // strategy give RECOVERY_HOLD whether or not recoveryAuthorized is set. This happens
            // because the UNRESTRICTED branch above never matches unknown motion.
            entryStrategy == SettingsEntryStrategy.MOTION_WITH_RECOVERY &&
                mode != ApplicationMode.AAOS &&
                motion == MotionRestriction.UNKNOWN &&
                source == RestrictionSource.UNAVAILABLE ->
                SettingsEntry.RECOVERY_HOLD
            else -> SettingsEntry.BLOCKED
        }

    // Unknown motion never permits a playlist mutation.
    val playlistMutationsAllowed: Boolean
        get() = when (mode) {
            ApplicationMode.PHONE -> true
            ApplicationMode.AUTOMOTIVE -> motion == MotionRestriction.UNRESTRICTED
            ApplicationMode.AAOS -> false
        }

    companion object {
        /**
         * The strategy defaults to LONG_PRESS, so this policy yields ALLOWED access, a LONG_PRESS
         * entry and allowed playlist mutations.
         */
        val PHONE =
            SettingsAccessPolicy(
                mode = ApplicationMode.PHONE,
                motion = MotionRestriction.UNRESTRICTED,
                source = RestrictionSource.UNAVAILABLE
            )
    }
}
