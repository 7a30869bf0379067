/*
 * Immutable record of a generation number with genre and index counts.
 */
package link.roadio.riff.indexer.storage.gnre

data class GnreResourceMetadata(
    val generation: Int,
    val genreCount: Int,
    val indexCount: Int,
)
