/*
 * Lists release channels, each with its display name.
 */
package link.roadio.riff.ui

enum class ReleaseChannel(val visibleName: String) {
    DEBUG("Debug"),
    TEST("Test"),
    ALPHA("Alpha"),
    BETA("Beta"),
    RC("RC"),
    FINAL("Final"),
}
