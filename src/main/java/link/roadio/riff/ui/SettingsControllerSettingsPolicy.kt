/*
 * Supplies the controller's settings access policy, querying it afresh each time the function is
 * invoked.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.SettingsAccessPolicy

private class SettingsControllerSettingsPolicy(
    private val controller: RiffPlayerUiController
) : () -> SettingsAccessPolicy {
    override fun invoke(): SettingsAccessPolicy =
        controller.settingsAccessPolicy()
}
