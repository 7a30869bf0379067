package link.roadio.riff.player.library

/**
 * ReplayGain gains and peaks; every value is nullable, and only trackGainQ8 has no default.
 */
data class PlayerReplayGainValue(
    val trackGainQ8: Short?,
    val trackPeak: Float? = null,
    val albumGainQ8: Short? = null,
    val albumPeak: Float? = null,
)
