/*
 * Resolves a canonical genre name to a set of internal genre IDs.
 */
package link.roadio.riff.indexer.level1

/** Maps a canonical genre to matching internal genre IDs. */
fun interface GenreMatcher {
    fun match(canonicalGenre: String): Set<Long>

    val revision: String
        get() = "NONE"

    companion object {
        /**
         * Always returns an empty set.
         */
        val NONE: GenreMatcher = GenreMatcher { emptySet() }
    }
}
