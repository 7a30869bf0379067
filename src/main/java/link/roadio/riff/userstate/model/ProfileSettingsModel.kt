/*
 * Immutable profile settings whose defaults give theme 0, auto search and leading-article ignoring
 * on, and a queue size of 20.
 */
package link.roadio.riff.userstate.model

data class ProfileSettingsModel(
    val theme: Int = 0,
    val longPressStartsPlayback: Boolean = false,
    val autoSearch: Boolean = true,
    val ignoreLeadingArticles: Boolean = true,
    val contentMode: Int = 0,
    val audiobookSpeedTenths: Int = 10,
    val aiQueueSize: Int = 20,
    val aiPteBands: Int = 0,
    val aiArousal: Double = 0.0,
    val aiValence: Double = 0.0,
)
