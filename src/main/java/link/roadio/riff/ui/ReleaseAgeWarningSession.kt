/*
 * Reports whether to show the release age warning until it is acknowledged. After acknowledge(),
 * shouldShow stays false for this instance.
 */
package link.roadio.riff.ui

import java.time.LocalDate

internal class ReleaseAgeWarningSession {
    private var acknowledged = false

    fun shouldShow(
        identity: ReleaseIdentity,
        deviceDate: LocalDate,
    ): Boolean = !acknowledged && identity.requiresAgeWarning(deviceDate)

    fun acknowledge() {
        acknowledged = true
    }
}
