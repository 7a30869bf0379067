/*
 * Reads AI-derived metrics and genres from multi-valued tag attributes and merges them into an
 * AnalysisRecord. `read` validates the raw strings, `revision` turns the surviving values into a
 * revision tag, and `reconcile` and `finish` use that tag to decide whether stored AI fields are
 * kept or reset. Both of those then call `overlay`, so source values always win over stored ones.
 */
package link.roadio.riff.indexer.core.analysis

import link.roadio.cuetree.GenreResolver

data class AiSourceFeatures(
    val pte: Pair<Float, Float>? = null,
    val arousal: Pair<Float, Float>? = null,
    val valence: Pair<Float, Float>? = null,
    val genres: List<AnalysisGenre> = emptyList(),
) {
    val present: Boolean get() = pte != null || arousal != null || valence != null || genres.isNotEmpty()
    val complete: Boolean get() = pte != null && arousal != null && valence != null && genres.isNotEmpty()

    // Derives a revision tag from the model name and a hash of the source-provided values.
    fun revision(model: String, hash: (ByteArray) -> Long): String {
        // With no source values the tag is the bare model name. Otherwise, for example, pte (0.5,
        // 0.9) alone gives the payload "0.5:0.9|-|-|".
        if (!present) return model
        val payload = listOf(pte, arousal, valence).joinToString("|") { pair -> pair?.let { "${it.first}:${it.second}" } ?: "-" } +
            "|" + genres.joinToString("|") { "${it.genreId}:${it.confidence}" }
        return "$model/SOURCE-${java.lang.Long.toUnsignedString(hash(payload.toByteArray(Charsets.UTF_8)), 16)}"
    }

    fun reconcile(previous: AnalysisRecord, revision: String): AnalysisRecord {
        // A revision mismatch clears the stored AI fields and sets PENDING before overlaying, so
        // values from different revisions never mix.
        val base = if (previous.modelRevision == revision) previous else previous.withoutAi(AnalysisState.PENDING, null)
        val overlaid = overlay(base)
        if (!present) return overlaid
        // Partial source data only keeps the revision when it already matched.
        return overlaid.copy(
            aiState = AnalysisState.AVAILABLE,
            modelRevision = if (complete || previous.modelRevision == revision) revision else null,
        )
    }

    fun finish(record: AnalysisRecord, state: AnalysisState, revision: String): AnalysisRecord =
        overlay(record).copy(
            aiState = if (present) AnalysisState.AVAILABLE else state,
            modelRevision = if (state in setOf(AnalysisState.PENDING, AnalysisState.RETRYABLE_FAILURE)) null else revision,
        ).validate()

    /**
     * Each null pair or empty genre list keeps the record's existing value.
     */
    private fun overlay(record: AnalysisRecord): AnalysisRecord = record.copy(
        pte = pte?.first ?: record.pte,
        pteConfidence = pte?.second ?: record.pteConfidence,
        arousal = arousal?.first ?: record.arousal,
        arousalConfidence = arousal?.second ?: record.arousalConfidence,
        valence = valence?.first ?: record.valence,
        valenceConfidence = valence?.second ?: record.valenceConfidence,
        genres = genres.ifEmpty { record.genres },
    )

    companion object {
        fun read(attributes: Map<String, List<String>>, resolver: GenreResolver): AiSourceFeatures {
            val rawGenres = attributes["riffGenre"].orEmpty()
            val rawConfidences = attributes["riffGenreConfidence"].orEmpty()
            // Keeps the most confident entry per resolved genre, ordered by genre id.
            val genres = rawGenres.mapIndexedNotNull { index, genre ->
                val confidence = rawConfidences.getOrNull(index)?.toFloatOrNull()
                // Genre i pairs with confidence i. Missing, unparsable, non-finite or out-of-range
                // confidences drop the genre, as does a null dictionaryId.
                if (confidence == null || !confidence.isFinite() || confidence !in 0f..1f) return@mapIndexedNotNull null
                resolver.resolve(genre)?.dictionaryId?.let { AnalysisGenre(it, confidence) }
            }.groupBy { it.genreId }.map { (_, values) -> values.maxByOrNull { it.confidence }!! }.sortedBy { it.genreId }
            return AiSourceFeatures(readMetric(attributes, "riffPte"), readMetric(attributes, "riffArousal"), readMetric(attributes, "riffValence"), genres)
        }

        private fun readMetric(map: Map<String, List<String>>, key: String): Pair<Float, Float>? {
            // Zero or several values for a key yield null.
            val value = map[key]?.singleOrNull()?.toFloatOrNull()
            val confidence = map["${key}Confidence"]?.singleOrNull()?.toFloatOrNull()
            // The value must lie in -1..1 and its confidence in 0..1, otherwise the whole metric
            // is null.
            return if (value != null && confidence != null && value.isFinite() && confidence.isFinite() && value in -1f..1f && confidence in 0f..1f) value to confidence else null
        }
    }
}
