package link.roadio.riff.indexer.core.replaygain

/** Where a track's gain value was taken from. */
enum class ReplayGainSource { NONE, REPLAY_GAIN, R128, LAME, SOUND_CHECK, MEASURED }
