/*
 * Holds one ReleaseAgeWarningSession shared by the whole process.
 */
package link.roadio.riff.ui

internal object ProcessReleaseAgeWarningSession {
    val current = ReleaseAgeWarningSession()
}
