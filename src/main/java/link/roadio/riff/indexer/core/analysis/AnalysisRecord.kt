/*
 * Holds one media item's gain and AI analysis results and decides when each must be redone for a
 * given revision string. needsGain and needsAi pick the work to schedule. withoutAi and
 * withDecoderHint return cleared copies that never touch album gain. validate checks the
 * cross-field rules and returns the record so calls can chain.
 */
package link.roadio.riff.indexer.core.analysis

import link.roadio.cuetree.MediaId

public data class AnalysisRecord(
    public val mediaId: MediaId,
    public val gainState: AnalysisState = AnalysisState.PENDING,
    public val gainSource: AnalysisGainSource = AnalysisGainSource.NONE,
    public val trackGainQ8: Short? = null,
    public val trackPeak: Float? = null,
    public val albumGainQ8: Short? = null,
    public val albumPeak: Float? = null,
    public val albumSource: AnalysisGainSource = AnalysisGainSource.NONE,
    public val aiState: AnalysisState = AnalysisState.PENDING,
    public val pte: Float? = null,
    public val pteConfidence: Float? = null,
    public val arousal: Float? = null,
    public val arousalConfidence: Float? = null,
    public val valence: Float? = null,
    public val valenceConfidence: Float? = null,
    public val genres: List<AnalysisGenre> = emptyList(),
    public val modelRevision: String? = null,
    public val gainRevision: String? = null,
    public val decoderHint: Long? = null,
) {
    /**
     * && binds first, so PENDING or RETRYABLE_FAILURE always needs gain, while a changed revision
     * only triggers rework for NONE or MEASURED sources.
     */
    public fun needsGain(revision: String): Boolean =
        gainState in setOf(AnalysisState.PENDING, AnalysisState.RETRYABLE_FAILURE) ||
            gainRevision != revision && gainSource in setOf(AnalysisGainSource.NONE, AnalysisGainSource.MEASURED)

    /**
     * Any revision mismatch forces AI rework whatever the state, including a null modelRevision.
     */
    public fun needsAi(revision: String): Boolean =
        aiState in setOf(AnalysisState.PENDING, AnalysisState.RETRYABLE_FAILURE) || modelRevision != revision

    /**
     * Clears every AI score, confidence and genre; revision defaults to the current one.
     */
    public fun withoutAi(state: AnalysisState, revision: String? = modelRevision): AnalysisRecord = copy(
        aiState = state,
        pte = null,
        pteConfidence = null,
        arousal = null,
        arousalConfidence = null,
        valence = null,
        valenceConfidence = null,
        genres = emptyList(),
        modelRevision = revision,
    )

    public fun withDecoderHint(hint: Long): AnalysisRecord = when {
        // A first or repeated hint changes nothing else.
        decoderHint == null || decoderHint == hint -> copy(decoderHint = hint)
        else -> {
            // A different hint drops AI results; the null revision makes needsAi true for any
            // revision.
            val removedAi = withoutAi(AnalysisState.PENDING, revision = null).copy(decoderHint = hint)
            // Gain from other sources is kept; e.g. MEASURED with gain set becomes PENDING, NONE,
            // with null gain and peak.
            if (gainSource != AnalysisGainSource.NONE && gainSource != AnalysisGainSource.MEASURED) {
                removedAi
            } else {
                removedAi.copy(
                    gainState = AnalysisState.PENDING,
                    gainSource = AnalysisGainSource.NONE,
                    trackGainQ8 = null,
                    trackPeak = null,
                    gainRevision = null,
                )
            }
        }
    }

    public fun validate(): AnalysisRecord {
        // Gain values exist exactly when their source is not NONE, and AVAILABLE means track gain
        // is present.
        require((trackGainQ8 == null) == (gainSource == AnalysisGainSource.NONE))
        require((albumGainQ8 == null) == (albumSource == AnalysisGainSource.NONE))
        require(albumSource != AnalysisGainSource.MEASURED)
        require((gainState == AnalysisState.AVAILABLE) == (trackGainQ8 != null))
        // Peaks need their gain; a track peak is rejected under MEASURED.
        require(trackPeak == null || (trackGainQ8 != null && gainSource != AnalysisGainSource.MEASURED))
        require(albumPeak == null || albumGainQ8 != null)
        listOf(trackPeak, albumPeak).forEach { require(it == null || (it.isFinite() && it >= 0f)) }
        // Score and confidence are both null or both set, scores in -1..1, confidences in 0..1.
        listOf(pte to pteConfidence, arousal to arousalConfidence, valence to valenceConfidence).forEach { (value, confidence) ->
            require((value == null) == (confidence == null))
            require(value == null || value.isFinite() && value in -1f..1f)
            require(confidence == null || confidence.isFinite() && confidence in 0f..1f)
        }
        require(aiState == AnalysisState.AVAILABLE || pte == null && arousal == null && valence == null && genres.isEmpty())
        require(genres.map { it.genreId }.distinct().size == genres.size)
        // Genre ids must be strictly ascending.
        require(genres.zipWithNext().all { (left, right) -> left.genreId < right.genreId })
        return this
    }
}
