/*
 * Read-only record returned after each controller call, where open mirrors whether draft is
 * non-null.
 */
package link.roadio.riff.player.core.settings

data class PlayerSettingsSnapshot(
    val committed: PlayerSettings,
    val draft: PlayerSettings?,
    val moreDraft: PlayerSettings?,
    val open: Boolean,
    val access: SettingsAccess,
    val pendingRebuild: Set<PlayerDatabaseRebuild>,
)
