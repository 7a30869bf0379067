/*
 * Enumerates possible gain origins, with NONE meaning no gain.
 */
package link.roadio.riff.indexer.core.analysis

enum class AnalysisGainSource { NONE, REPLAY_GAIN, R128, LAME, SOUND_CHECK, MEASURED }
