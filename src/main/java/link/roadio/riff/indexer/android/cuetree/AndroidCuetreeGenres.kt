/*
 * Builds two genre lookups from the bundled genre list that AndroidGnreRepository installs. The
 * first is a display map that folds each genre onto its SameAs target. The second is a
 * GenreResolver that turns a raw genre tag into a GenreRef. Each entry point calls installBundled
 * itself and reads the returned buffer.
 */
package link.roadio.riff.indexer.android.cuetree

import android.content.Context
import link.roadio.cuetree.GenreRef
import link.roadio.cuetree.GenreResolver
import link.roadio.riff.indexer.android.level1.AndroidGenreMatcher
import link.roadio.riff.indexer.android.library.AndroidGnreRepository
import link.roadio.riff.indexer.android.tags.AndroidTagNormalization
import link.roadio.riff.indexer.core.tags.genre.GenreParser
import link.roadio.riff.indexer.core.tags.normalization.TagKind
import link.roadio.riff.indexer.fbs.GenreList
import link.roadio.riff.indexer.fbs.GenreRelationEnum

internal object AndroidCuetreeGenres {
    // Maps each genre id to the id and display name of the genre it is the same as, preferring English names.
    fun displayMap(context: Context): Map<Long, Pair<Long, String>> = buildMap {
        val genreSet = GenreList.asRoot(AndroidGnreRepository(context).installBundled().buffer)
        for (index in 0 until genreSet.genresLength) {
            val genre = requireNotNull(genreSet.genres(index))
            val aliases = (0 until genre.relatedLength)
                .mapNotNull { genre.related(it) }
                .filter { it.kind == GenreRelationEnum.SameAs }
            val canonical = aliases
                .singleOrNull()
                ?.let { requireNotNull(genreSet.genres(it.genreIndex)) }
                ?: genre
            val names = (0 until canonical.namesLength).mapNotNull { canonical.names(it) }
            // With no "en" name, the first name of the canonical genre is used, and a canonical
            // genre with no names at all throws.
            val name = names
                .firstOrNull { it.locale == "en" }
                ?.name
                ?: requireNotNull(canonical.names(0)?.name)
            put(genre.id.toLong(), canonical.id.toLong() to name)
        }
    }

    /**
     * Each lookup normalizes the tag and also tries the comparison text. It resolves to a known
     * genre only when the union of matches holds exactly one entry. Otherwise the normalized text
     * is kept as a raw name.
     */
    fun load(context: Context): GenreResolver {
        val matcher = AndroidGenreMatcher.load(
            context,
            AndroidGnreRepository(context).installBundled().buffer,
        )
        val tagNormalizer = AndroidTagNormalization.tags()
        return GenreResolver { record ->
            val normalizedRecord = tagNormalizer.normalize(TagKind.GENRE, record).canonical
            val comparisonRecord = GenreParser.comparisonText(normalizedRecord)
            // The second match is skipped when the comparison text equals the normalized tag,
            // since it would only repeat the first.
            val matches = matcher.match(normalizedRecord) +
                if (comparisonRecord == normalizedRecord) emptySet() else matcher.match(comparisonRecord)
            matches.singleOrNull()?.let { GenreRef(it) } ?: GenreRef(text = normalizedRecord)
        }
    }
}
