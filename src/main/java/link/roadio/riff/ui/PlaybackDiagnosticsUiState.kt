/*
 * Optional playback diagnostic values, each null by default, plus an optional genre result.
 */
package link.roadio.riff.ui

data class PlaybackDiagnosticsUiState(
    val arousal: Float? = null,
    val valence: Float? = null,
    val pte: Float? = null,
    val replayGainDb: Float? = null,
    val genre: PlaybackGenreDiagnostic? = null,
)
