/*
 * Chooses one set of loudness-normalization values for a track from the gain data of all its
 * sources. Every source becomes one candidate per kind, with kinds in priority order. The first
 * candidate with both gains, and peaks where required, wins; otherwise the first one with a track
 * gain is used. Each candidate converts its gains against a reference loudness and drops any value
 * that is missing or ambiguous.
 */
package link.roadio.riff.indexer.android.level1

import link.roadio.cuegrain.Gain
import link.roadio.cuegrain.Source
import link.roadio.riff.indexer.core.replaygain.ReplayGainMath
import link.roadio.riff.indexer.core.replaygain.ReplayGainSource
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata

object AndroidReplayGainMetadata {
    fun select(sources: List<Source>): Level1ReplayGainMetadata {
        // Kinds in acquisition priority order.
        val candidates = listOf("replaygain", "lame", "r128", "soundcheck").flatMap { kind ->
            sources.map { candidate(it, kind) }
        }
        // The flat list is grouped by kind first, so a complete lame candidate from any source
        // beats a complete r128 one. When nothing is usable, an empty metadata object is returned.
        return (candidates.firstOrNull(Candidate::complete) ?: candidates.firstOrNull { it.trackGainQ8 != null })
            ?.metadata()
            ?: Level1ReplayGainMetadata()
    }

    private fun candidate(source: Source, kind: String): Candidate {
        val gains = source.gains.filter { it.kind == kind }
        // Reference in dB: r128 and replaygain read the source's declared reference and default to
        // -23 and -18 when the tag is absent. A null here, meaning the tag is present but has no
        // single value, suppresses both gains.
        val reference = when (kind) {
            "r128" -> source.reference(kind, -23.0)
            "soundcheck" -> -16.0
            "replaygain" -> source.reference(kind, -18.0)
            else -> -18.0
        }
        val trackGain = gains.candidateGain(reference, kind, source, "track")
        val albumGain = gains.candidateGain(reference, kind, source, "album")
        val algorithm = when (kind) {
            "replaygain" -> ReplayGainSource.REPLAY_GAIN
            "lame" -> ReplayGainSource.LAME
            "r128" -> ReplayGainSource.R128
            else -> ReplayGainSource.SOUND_CHECK
        }
        val peaksPermitted = kind in setOf("replaygain", "lame")
        // Lame peaks are kept only alongside the matching gain. Soundcheck and r128 never carry
        // peaks, so a soundcheck candidate can never be complete.
        val trackPeak = if (peaksPermitted && (kind != "lame" || trackGain != null)) {
            gains.candidatePeak("track")
        } else {
            null
        }
        val albumPeak = if (peaksPermitted && (kind != "lame" || albumGain != null)) {
            gains.candidatePeak("album")
        } else {
            null
        }
        return Candidate(
            source = algorithm,
            trackGainQ8 = trackGain,
            trackPeak = trackPeak,
            albumGainQ8 = albumGain,
            albumPeak = albumPeak,
            completeWhenPeaksPresent = kind != "r128",
        )
    }

    private fun List<Gain>.candidateGain(
        reference: Double?,
        kind: String,
        source: Source,
        scope: String,
    ): Short? {
        if (reference == null) return null
        // Lame gains count only when the source's attribute named by the key plus "Originator"
        // equals "3".
        return filter {
            it.scope == scope && it.unit == "dB" &&
                !(
                    kind == "lame" &&
                        source.attributes[it.key + "Originator"] != "3"
                    )
        }.map {
            it.value
        }.unique()?.let { ReplayGainMath.atReference(it, reference) }
    }

    private fun List<Gain>.candidatePeak(scope: String): Float? =
        filter { it.scope == scope && it.unit == "linear" }
            .map { it.value }
            .unique()
            ?.let {
                val peak = it.toFloat()
                // Peaks must be finite and in [0, 512). For example, 1.02 passes, while 600 or NaN
                // yields null.
                if (!peak.isFinite() || peak !in 0f..<512f) return null
                peak
            }

    private fun Source.reference(kind: String, absent: Double): Double? {
        val tag = when (kind) {
            "r128" -> "R128_REFERENCE_LOUDNESS"
            else -> "REPLAYGAIN_REFERENCE_LOUDNESS"
        }
        if (tags.none { it.key.equals(tag, ignoreCase = true) }) return absent
        return gains
            .filter {
                it.kind == "reference" && it.scope == kind &&
                    (it.unit.equals("LUFS", ignoreCase = true) || it.unit == "unspecified")
            }
            .map(Gain::value)
            .unique()
    }

    /**
     * Returns null both for an empty list and for disagreeing values: [-6.5, -6.5] gives -6.5, but
     * [-6.5, -7.0] gives null.
     */
    private fun <T> List<T>.unique(): T? = distinct().singleOrNull()

    private data class Candidate(
        val source: ReplayGainSource,
        val trackGainQ8: Short? = null,
        val trackPeak: Float? = null,
        val albumGainQ8: Short? = null,
        val albumPeak: Float? = null,
        val completeWhenPeaksPresent: Boolean,
    ) {
        fun complete(): Boolean =
            trackGainQ8 != null && albumGainQ8 != null &&
                (!completeWhenPeaksPresent || (trackPeak != null && albumPeak != null))

        fun metadata(): Level1ReplayGainMetadata = Level1ReplayGainMetadata(
            trackGainQ8 = trackGainQ8,
            trackPeak = trackPeak,
            albumGainQ8 = albumGainQ8,
            albumPeak = albumPeak,
            source = source,
        )
    }
}
