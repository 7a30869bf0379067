/*
 * Holds the fields for a storage-volume wait: the volume name, the settings access, and
 * confirmation, busy and error flags.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.SettingsAccess

internal data class StorageWaitingState(
    val volumeName: String,
    val access: SettingsAccess,
    val confirmation: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
