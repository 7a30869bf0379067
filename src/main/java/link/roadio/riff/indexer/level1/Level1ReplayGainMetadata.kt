package link.roadio.riff.indexer.level1

import link.roadio.riff.indexer.core.replaygain.ReplayGainSource

/** Raw ReplayGain metadata gathered at Level1. */
data class Level1ReplayGainMetadata(
    val trackGainQ8: Short? = null,
    val trackPeak: Float? = null,
    val albumGainQ8: Short? = null,
    val albumPeak: Float? = null,
    val source: ReplayGainSource = ReplayGainSource.NONE,
)
