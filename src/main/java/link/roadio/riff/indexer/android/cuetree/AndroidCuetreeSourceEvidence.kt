/*
 * Converts ReplayGain values and an optional decoder hint to and from a map of single-item string
 * lists, under keys that share the riff.analysis. prefix. encode writes only the fields that are
 * present. gain and hint read the map independently, so a hint still comes back when no gain can
 * be rebuilt.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.indexer.core.replaygain.ReplayGainSource
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata

internal object AndroidCuetreeSourceEvidence {
    fun encode(
        gain: Level1ReplayGainMetadata,
        hint: Long?,
    ): Map<String, List<String>> = buildMap {
        put(SOURCE, listOf(gain.source.name))
        gain.trackGainQ8?.let { put(TRACK_GAIN, listOf(it.toString())) }
        gain.trackPeak?.let { put(TRACK_PEAK, listOf(it.toString())) }
        gain.albumGainQ8?.let { put(ALBUM_GAIN, listOf(it.toString())) }
        gain.albumPeak?.let { put(ALBUM_PEAK, listOf(it.toString())) }
        hint?.let { put(DECODER_HINT, listOf(it.toString())) }
    }

    /**
     * Returns null unless the source key holds exactly one entry that names a ReplayGainSource
     * constant. Each other field becomes null when it is missing, has several entries or does not
     * parse. For example, ["-512", "-300"] under the track gain key gives a null track gain while
     * the other fields still load.
     */
    fun gain(values: Map<String, List<String>>): Level1ReplayGainMetadata? {
        val source = values[SOURCE]?.singleOrNull()
            ?.let { runCatching { ReplayGainSource.valueOf(it) }.getOrNull() }
            ?: return null
        return Level1ReplayGainMetadata(
            trackGainQ8 = values[TRACK_GAIN]?.singleOrNull()?.toShortOrNull(),
            trackPeak = values[TRACK_PEAK]?.singleOrNull()?.toFloatOrNull(),
            albumGainQ8 = values[ALBUM_GAIN]?.singleOrNull()?.toShortOrNull(),
            albumPeak = values[ALBUM_PEAK]?.singleOrNull()?.toFloatOrNull(),
            source = source,
        )
    }

    fun hint(values: Map<String, List<String>>): Long? =
        values[DECODER_HINT]?.singleOrNull()?.toLongOrNull()

    private const val PREFIX = "riff.analysis."
    private const val SOURCE = PREFIX + "gainSource"
    private const val TRACK_GAIN = PREFIX + "trackGainQ8"
    private const val TRACK_PEAK = PREFIX + "trackPeak"
    private const val ALBUM_GAIN = PREFIX + "albumGainQ8"
    private const val ALBUM_PEAK = PREFIX + "albumPeak"
    private const val DECODER_HINT = PREFIX + "decoderHint"
}
