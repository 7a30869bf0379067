/*
 * Immutable installation settings carrying a FileHeaderModel, where every field has a default, so
 * the no-argument constructor yields a complete instance.
 */
package link.roadio.riff.userstate.model

/**
 * The slot defaults differ, so a default instance has activeProfileSlot 1 but playbackProfileSlot
 * 0, and both calibration values stay null.
 */
data class InstallationStateModel(
    val header: FileHeaderModel = FileHeaderModel(),
    val activeProfileSlot: Int = 1,
    val playbackProfileSlot: Int = 0,
    val diagonalMode: Int = 0,
    val calibrationPpiX: Float? = null,
    val calibrationPpiY: Float? = null,
    val dimBacklight: Int = 0,
    val replayGainMode: Int = 2,
    val replayGainTarget: Int = 23
)
