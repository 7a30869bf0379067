/*
 * Orders AnalysisGenre values ascending by genreId. Genres that share an id compare as equal,
 * whatever else differs.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.indexer.core.analysis.AnalysisGenre

internal object GenreIdOrder : Comparator<AnalysisGenre> {
    override fun compare(left: AnalysisGenre, right: AnalysisGenre): Int =
        compareValues(left.genreId, right.genreId)
}
