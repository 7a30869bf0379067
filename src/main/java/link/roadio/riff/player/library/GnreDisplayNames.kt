/*
 * Wraps a decoded genre list and answers three questions about it: which name to show for a genre,
 * which genre id should be shown in place of a piece of evidence, and whether some free text is a
 * known genre. Both decode paths run the resource checks before wrapping the root table. Every
 * query reads the same immutable flatbuffer, and a missing required entry raises
 * IllegalArgumentException.
 */
package link.roadio.riff.player.library

import com.google.flatbuffers.kotlin.ArrayReadWriteBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import java.text.Normalizer
import java.util.Locale
import link.roadio.riff.indexer.android.tags.AndroidTagNormalization
import link.roadio.riff.indexer.core.tags.normalization.TagKind
import link.roadio.riff.indexer.fbs.Genre
import link.roadio.riff.indexer.fbs.GenreList
import link.roadio.riff.indexer.fbs.GenreRelationEnum
import link.roadio.riff.indexer.storage.gnre.GnreResource
import link.roadio.riff.indexer.storage.gnre.requireAudiobookGenre

internal class GnreDisplayNames private constructor(private val genres: GenreList) {
    /**
     * Copied once from the list when the object is built.
     */
    val generation: Int = genres.generation

    /**
     * Picks a name in this order: the system language, then English, then the genre's first name;
     * an unknown id throws.
     */
    fun displayName(genreId: Long, systemLocale: Locale): String {
        val genre = genre(genreId) ?: throw IllegalArgumentException("MDIA references an unknown GNRE genre")
        val language = systemLocale.language.lowercase(Locale.ROOT)
        return firstName(genre, language)
            ?: firstName(genre, ENGLISH_LANGUAGE)
            ?: genre.names(0)?.name
            ?: throw IllegalArgumentException("Required value was null.")
    }

    /**
     * Ids inside the range are remapped through exactly one SameAs relation. For example, -100_050
     * with a single SameAs link to genre 42 gives 42. With no such relation the id stays as it is.
     * With two or more, or when the target is missing or also in the range, the result is null.
     */
    fun visibleGenreId(evidenceId: Long): Long? {
        val genre = genre(evidenceId) ?: return null
        if (evidenceId !in MTG_GENRE_ID_RANGE) return evidenceId
        val equivalent = (0 until genre.relatedLength)
            .map { genre.related(it) ?: throw IllegalArgumentException("Required value was null.") }
            .filter { it.kind == GenreRelationEnum.SameAs }
        if (equivalent.size > 1) return null
        val relation = equivalent.singleOrNull() ?: return evidenceId
        val canonical = genres.genres(relation.genreIndex) ?: return null
        val canonicalId = canonical.id.toLong()
        return canonicalId.takeUnless { it in MTG_GENRE_ID_RANGE }
    }

    /**
     * Blank text is never a match.
     */
    fun recognizes(text: String): Boolean {
        if (text.isBlank()) return false
        // Binary search over the id-sorted index; falls back to name matching when normalization fails.
        runCatching {
            AndroidTagNormalization.tags().normalize(TagKind.GENRE, text).id.toULong()
        }.onSuccess { id ->
            var low = 0
            var high = genres.indexesLength - 1
            while (low <= high) {
                // Using ushr keeps the midpoint non-negative even if low + high overflows.
                val middle = (low + high) ushr 1
                val indexed = genres.indexes(middle) ?: throw IllegalArgumentException("Required value was null.")
                if (indexed.id < id) low = middle + 1
                else if (indexed.id > id) high = middle - 1 else return true
            }
            return false
        }
        // Both sides go through NFKC and root-locale lowercasing, so case and compatibility forms
        // do not affect a match.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        for (position in 0 until genres.genresLength) {
            val genre = genres.genres(position) ?: throw IllegalArgumentException("Required value was null.")
            for (name in 0 until genre.namesLength) {
                val candidate = genre.names(name) ?: throw IllegalArgumentException("Required value was null.")
                val candidateName = candidate.name ?: throw IllegalArgumentException("Required value was null.")
                if (Normalizer.normalize(candidateName, Normalizer.Form.NFKC).lowercase(Locale.ROOT) == normalized) return true
            }
        }
        return false
    }

    private fun genre(genreId: Long): Genre? =
        genres.genresByKey(genreId.toULong())

    private fun firstName(genre: Genre, language: String): String? {
        for (index in 0 until genre.namesLength) {
            val name = genre.names(index) ?: throw IllegalArgumentException("Required value was null.")
            // The locale must equal the language string exactly; only the caller lowercases its
            // own side.
            if (name.locale == language) return name.name ?: throw IllegalArgumentException("Required value was null.")
        }
        return null
    }

    companion object {
        private const val ENGLISH_LANGUAGE = "en"
        private val MTG_GENRE_ID_RANGE = -100_086L..-100_000L
        fun decode(bytes: ByteArray): GnreDisplayNames = decode(ArrayReadWriteBuffer(bytes))

        fun decode(buffer: ReadWriteBuffer): GnreDisplayNames {
            // An exception from either check stops construction before any GenreList is wrapped.
            GnreResource.inspect(buffer)
            requireAudiobookGenre(buffer)
            return GnreDisplayNames(GenreList.asRoot(buffer))
        }
    }
}
