/*
 * Checks GNRE genre buffers at two depths before use. inspect() checks only the file identifier
 * and that generation and both vectors are positive, returning their counts as metadata.
 * validate() runs inspect() and then walks every genre and index entry, so its cost grows with the
 * resource. Both throw IllegalArgumentException on the first failed rule.
 */
package link.roadio.riff.indexer.storage.gnre

import com.google.flatbuffers.kotlin.ArrayReadWriteBuffer
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import link.roadio.riff.indexer.fbs.GenreList

/**
 * Checks the structure of a GNRE genre resource and rejects invalid input.
 */
public object GnreResource {
    public fun validate(bytes: ByteArray): GnreResourceMetadata =
        validate(ArrayReadWriteBuffer(bytes))

    public fun inspect(buffer: ReadWriteBuffer): GnreResourceMetadata {
        require(GenreList.GenreListBufferHasIdentifier(buffer)) {
            "Invalid GNRE file identifier"
        }
        val root = GenreList.asRoot(buffer)
        require(root.generation > 0) { "GNRE generation must be positive" }
        require(root.genresLength > 0) { "GNRE genre vector must not be empty" }
        require(root.indexesLength > 0) { "GNRE index vector must not be empty" }
        return GnreResourceMetadata(
            root.generation,
            root.genresLength,
            root.indexesLength,
        )
    }

    /**
     * Beyond inspect, requires strictly increasing genre and index ids, at least one non-blank
     * locale and name per genre, and that every relation and index points inside the genre vector.
     */
    public fun validate(buffer: ReadWriteBuffer): GnreResourceMetadata {
        val metadata = inspect(buffer)
        val root = GenreList.asRoot(buffer)

        var previousGenreId: ULong? = null
        repeat(root.genresLength) { genreOffset ->
            val genre = requireNotNull(root.genres(genreOffset))
            // A strictly increasing check covers sorting and uniqueness together: ids 3, 5, 5 fail
            // at the second 5.
            require(previousGenreId.let { it == null || it < genre.id }) {
                "GNRE genres are not sorted and unique"
            }
            previousGenreId = genre.id
            require(genre.namesLength > 0) { "GNRE genre has no names" }
            repeat(genre.namesLength) { nameOffset ->
                val name = requireNotNull(genre.names(nameOffset))
                require(!name.locale.isNullOrBlank()) { "GNRE genre locale is absent" }
                require(!name.name.isNullOrBlank()) { "GNRE genre name is absent" }
            }
            repeat(genre.relatedLength) { relatedOffset ->
                val related = requireNotNull(genre.related(relatedOffset))
                // Relations are stored as positions in the genre vector, not ids, so an accepted
                // position is in 0 until genresLength.
                require(related.genreIndex in 0 until root.genresLength) {
                    "GNRE relation is outside the genre vector"
                }
            }
        }

        // Index ids are checked the same way, starting from no previous id so the first entry
        // always passes.
        var previousIndexId: ULong? = null
        repeat(root.indexesLength) { indexOffset ->
            val index = requireNotNull(root.indexes(indexOffset))
            require(previousIndexId.let { it == null || it < index.id }) {
                "GNRE indexes are not sorted and unique"
            }
            previousIndexId = index.id
            require(index.genreIndex in 0 until root.genresLength) {
                "GNRE index is outside the genre vector"
            }
        }
        return metadata
    }
}
