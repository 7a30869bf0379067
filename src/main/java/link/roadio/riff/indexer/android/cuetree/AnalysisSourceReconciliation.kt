/*
 * Merges newly observed ReplayGain metadata into an existing AnalysisRecord, both for whole nodes
 * and for cue fragments. Both functions apply album gain first. They then either accept track gain
 * as available or, when there is none, reset the record to pending unless its source is already
 * measured or none. Node reconciliation clears the album fields when the observation has no album
 * gain, while fragment reconciliation keeps the previous ones.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.analysis.AnalysisGainSource
import link.roadio.riff.indexer.core.analysis.AnalysisRecord
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.indexer.core.replaygain.ReplayGainSource
import link.roadio.riff.indexer.level1.Level1ReplayGainMetadata

/**
 * Applies the decoder hint and, when gain was observed, the observed album and track gain to [previous].
 *
 * Media nodes without track gain fall back to pending analysis unless their gain source is
 * already measured or absent.
 */
internal fun reconcileAnalysisSource(
    previous: AnalysisRecord,
    kind: NodeKind,
    gain: Level1ReplayGainMetadata?,
    gainObserved: Boolean,
    decoderHint: Long?,
    gainRevision: String,
): AnalysisRecord {
    // A null hint leaves the previous decoder hint in place.
    val withDecoder = decoderHint?.let(previous::withDecoderHint) ?: previous
    // Without an observation, stored gain stays untouched, even for media nodes.
    if (!gainObserved) return withDecoder
    val withAlbum = withDecoder.copy(
        albumGainQ8 = gain?.albumGainQ8,
        albumPeak = if (gain?.albumGainQ8 != null) gain.albumPeak else null,
        albumSource = if (gain?.albumGainQ8 != null) gain.source.analysisSource() else AnalysisGainSource.NONE,
    )
    // Non-media nodes take only album gain, and their state and track fields stay as they were.
    if (kind != NodeKind.MEDIA) return withAlbum
    if (gain?.trackGainQ8 != null) {
        return withAlbum.copy(
            gainState = AnalysisState.AVAILABLE,
            gainSource = gain.source.analysisSource(),
            trackGainQ8 = gain.trackGainQ8,
            trackPeak = gain.trackPeak,
            gainRevision = gainRevision,
        )
    }
    // The source checked here is the previous track gain's; album gain sets only albumSource. For
    // example, track gain from a tag that is now gone resets the record to PENDING with its track
    // fields cleared, while a MEASURED source keeps its values.
    if (withAlbum.gainSource !in setOf(AnalysisGainSource.MEASURED, AnalysisGainSource.NONE)) {
        return withAlbum.copy(
            gainState = AnalysisState.PENDING,
            gainSource = AnalysisGainSource.NONE,
            trackGainQ8 = null,
            trackPeak = null,
            gainRevision = null,
        )
    }
    return withAlbum
}

/**
 * Maps each entry one to one by name. Because the when has no else branch, a new ReplayGainSource
 * entry will not compile until it is mapped here.
 */
internal fun ReplayGainSource.analysisSource(): AnalysisGainSource =
    when (this) {
        ReplayGainSource.NONE -> AnalysisGainSource.NONE
        ReplayGainSource.REPLAY_GAIN -> AnalysisGainSource.REPLAY_GAIN
        ReplayGainSource.R128 -> AnalysisGainSource.R128
        ReplayGainSource.LAME -> AnalysisGainSource.LAME
        ReplayGainSource.SOUND_CHECK -> AnalysisGainSource.SOUND_CHECK
        ReplayGainSource.MEASURED -> AnalysisGainSource.MEASURED
    }

/**
 * Applies observed fragment gain to [previous]; album gain is kept from [previous] when the
 * fragment carries none.
 */
internal fun reconcileFragmentGain(
    previous: AnalysisRecord,
    gain: Level1ReplayGainMetadata?,
    revision: String,
): AnalysisRecord {
    val withAlbum = if (gain?.albumGainQ8 != null) {
        previous.copy(
            albumGainQ8 = gain.albumGainQ8,
            albumPeak = gain.albumPeak,
            albumSource = gain.source.analysisSource(),
        )
    } else previous
    if (gain?.trackGainQ8 != null) {
        return withAlbum.copy(
            gainState = AnalysisState.AVAILABLE,
            gainSource = gain.source.analysisSource(),
            trackGainQ8 = gain.trackGainQ8,
            trackPeak = gain.trackPeak,
            gainRevision = revision,
        )
    }
    if (withAlbum.gainSource !in setOf(AnalysisGainSource.NONE, AnalysisGainSource.MEASURED)) {
        return withAlbum.copy(
            gainState = AnalysisState.PENDING,
            gainSource = AnalysisGainSource.NONE,
            trackGainQ8 = null,
            trackPeak = null,
            gainRevision = null,
        )
    }
    return withAlbum
}
