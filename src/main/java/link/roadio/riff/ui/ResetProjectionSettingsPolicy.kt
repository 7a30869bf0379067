/*
 * Supplier that asks the controller for its current settings access policy on every call.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.SettingsAccessPolicy

private class ResetProjectionSettingsPolicy(
    private val controller: RiffPlayerUiController
) : () -> SettingsAccessPolicy {
    override fun invoke(): SettingsAccessPolicy =
        controller.settingsAccessPolicy()
}
