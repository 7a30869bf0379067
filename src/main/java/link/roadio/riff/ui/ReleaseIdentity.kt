/*
 * Holds a build's release channel and date, yielding an overlay label for non-FINAL channels and
 * an age-warning decision with its title and message.
 */
package link.roadio.riff.ui

import java.time.LocalDate

data class ReleaseIdentity(
    val channel: ReleaseChannel,
    val releaseDate: LocalDate,
) {
    val announcementLabel: String?
        get() {
            if (channel == ReleaseChannel.FINAL) return null
            return "${channel.visibleName}: ${releaseDate.format(OVERLAY_DATE_FORMAT)}"
        }

    fun requiresAgeWarning(deviceDate: LocalDate): Boolean {
        // Inclusive: the warning starts on the day three months after release; plusMonths clamps
        // short months, so a release on the 31st maps to the month's last day.
        return channel in AGE_WARNING_CHANNELS && !deviceDate.isBefore(releaseDate.plusMonths(3))
    }

    val ageWarningTitle: String
        get() = "Old ${channel.visibleName} build"

    val ageWarningMessage: String
        get() = "This ${channel.visibleName} build is more than three months old. It may be outdated."

    companion object {
        fun fromBuildConfig(): ReleaseIdentity {
            return ReleaseIdentity(
                channel = ReleaseChannel.valueOf("FINAL"),
                releaseDate = LocalDate.parse("2026-12-12"),
            )
        }
    }
}
