/*
 * Resolves a canonical genre string to GNRE genre ids by reading a GenreList in place. match()
 * hashes the string for one exact id from the index vector and, when the string holds '/' or '&',
 * adds ids of every compound name with the same hash after GenreParser.comparisonText. The
 * compound table is built once, on the first such query.
 */
package link.roadio.riff.indexer.storage.gnre

import com.google.flatbuffers.kotlin.ArrayReadWriteBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import link.roadio.riff.indexer.core.tags.genre.GenreParser
import link.roadio.riff.indexer.fbs.Genre
import link.roadio.riff.indexer.fbs.GenreList
import link.roadio.riff.indexer.fbs.GenreName
import link.roadio.riff.indexer.level1.GenreMatcher

/**
 * Level-1 matcher backed by the GNRE genre index.
 *
 * Genre names containing `/` or `&` are treated as compounds: a queried genre
 * containing one of those separators also matches every genre whose compound
 * name has the same canonical hash.
 */
class GnreGenreMatcher private constructor(
    private val genres: GenreList,
    private val canonicalHash: (String) -> Long,
) : GenreMatcher {

    /**
     * Changes with the resource generation, e.g. generation 7 gives "GNRE-7".
     */
    override val revision: String = "GNRE-${genres.generation}"

    /**
     * The synchronized lazy build runs once even under concurrent first queries; one Genre and
     * GenreName accessor are reused for every entry.
     */
    private val compoundByHash: Map<Long, Set<Long>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val result = mutableMapOf<Long, MutableSet<Long>>()
        val genre = Genre()
        val name = GenreName()
        repeat(genres.genresLength) { genreIndex ->
            val value = requireNotNull(genres.genres(genre, genreIndex))
            val id = value.id.toLong()
            repeat(value.namesLength) { nameIndex ->
                val alias = requireNotNull(value.names(name, nameIndex)?.name)
                if ('/' in alias || '&' in alias) {
                    val hash = canonicalHash(GenreParser.comparisonText(alias))
                    result.getOrPut(hash, ::mutableSetOf).add(id)
                }
            }
        }
        result
    }

    override fun match(canonicalGenre: String): Set<Long> {
        val exact = genres.indexesByKey(canonicalHash(canonicalGenre).toULong())
            ?.let { index ->
                val genreIndex = index.genreIndex
                // decode only inspects the header, so each index entry is bounds-checked here
                // before use.
                require(genreIndex in 0 until genres.genresLength) {
                    "GNRE index is outside the genre vector"
                }
                setOf(requireNotNull(genres.genres(index.genreIndex)).id.toLong())
            }
            ?: emptySet()

        if ('/' !in canonicalGenre && '&' !in canonicalGenre) {
            return exact
        }
        val compound = compoundByHash[canonicalHash(GenreParser.comparisonText(canonicalGenre))]
        // Union of both sets, so an id found both ways appears once.
        return exact + compound.orEmpty()
    }

    companion object {
        fun decode(bytes: ByteArray, canonicalHash: (String) -> Long): GnreGenreMatcher =
            decode(ArrayReadWriteBuffer(bytes), canonicalHash)

        /**
         * Throws before any matcher exists if the identifier is wrong or generation or vectors are
         * empty.
         */
        fun decode(buffer: ReadWriteBuffer, canonicalHash: (String) -> Long): GnreGenreMatcher {
            GnreResource.inspect(buffer)
            return GnreGenreMatcher(GenreList.asRoot(buffer), canonicalHash)
        }
    }
}
