/*
 * Pairs a genre id with a confidence that must be finite and within 0..1.
 */
package link.roadio.riff.indexer.core.analysis

data class AnalysisGenre(val genreId: Long, val confidence: Float) {
    init {
        require(confidence.isFinite() && confidence in 0f..1f)
    }
}
