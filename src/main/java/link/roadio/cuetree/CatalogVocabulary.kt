/*
 * Compiles configured word lists into canonical sets and regular expressions that classify
 * catalogue metadata, such as artist names, album and track titles, version words and disc
 * markers. Each set passes through canonical() once at construction. The regexes are built from
 * the same lists by alternatives(), so an empty list yields a pattern that never matches.
 * Instances are read-only after construction, and EMPTY holds no words.
 */
package link.roadio.cuetree

/**
 * Vocabularies that decide what the catalogue tree considers metadata.
 */
class CatalogVocabulary(
    genericArtists: Set<String> = emptySet(),
    placeholderArtists: Set<String> = emptySet(),
    placeholderAlbumArtists: Set<String> = emptySet(),
    placeholderAlbums: Set<String> = emptySet(),
    genericTitles: Set<String> = emptySet(),
    versionWords: Set<String> = emptySet(),
    protectedWords: Set<String> = emptySet(),
    setMarkers: Set<String> = emptySet(),
    discWords: Set<String> = emptySet(),
    spokenGenreIds: Set<Long> = emptySet(),
    liveGenreIds: Set<Long> = emptySet(),
    electronicGenreIds: Set<Long> = emptySet(),
) {
    internal val genericArtists = genericArtists.map { it.canonical() }.toSet()
    internal val placeholderArtists = placeholderArtists.map { it.canonical() }.toSet()
    internal val placeholderAlbumArtists = placeholderAlbumArtists.map { it.canonical() }.toSet()
    private val placeholderAlbums = placeholderAlbums.map { it.canonical() }.toSet()
    internal val spokenGenreIds = spokenGenreIds.toSet()
    internal val liveGenreIds = liveGenreIds.toSet()
    internal val electronicGenreIds = electronicGenreIds.toSet()
    /**
     * Must match the whole title: a vocabulary word, then optional whitespace, then optional
     * digits.
     */
    private val genericTitle = Regex("(?:${genericTitles.alternatives()})\\s*[0-9]*")
    internal val version = Regex("(?<![\\p{L}\\p{N}_])(?:${versionWords.alternatives()})(?![\\p{L}\\p{N}_])")
    /**
     * Group 1 captures the number after a protected word, either digits or a lowercase roman
     * numeral, with an optional dot and spaces before it.
     */
    internal val `protected` = Regex(
        "(?<![\\p{L}\\p{N}_])(?:${protectedWords.alternatives()})\\.?\\s*([0-9]+|[ivx]+)(?![\\p{L}\\p{N}_])",
    )
    internal val setMarker = Regex("(?<![\\p{L}\\p{N}_])(?:${setMarkers.alternatives(flexibleSpace = true)})(?![\\p{L}\\p{N}_])")
    internal val discWord = Regex("(?i)(?:${discWords.alternatives()})[\\s._-]*[0-9]+")
    /**
     * Unlike discWord, this needs non-alphanumeric boundaries and captures the disc number in
     * group 1.
     */
    internal val markedDisc = Regex(
        "(?i)(?<![\\p{L}\\p{N}])(?:${discWords.alternatives()})[\\s._-]*([0-9]+)(?![\\p{L}\\p{N}])",
    )

    internal fun genericTitle(title: String): Boolean = genericTitle.matches(title)

    /**
     * True for an exact canonical match, for a placeholder followed by a parenthesised suffix, or
     * for a canonical form that is '#' followed only by digits.
     */
    internal fun placeholderAlbum(title: String): Boolean {
        val folded = title.canonical()
        return folded in placeholderAlbums ||
            placeholderAlbums.any { folded.startsWith("$it (") } ||
            folded.matches(Regex("#[0-9]+"))
    }

    companion object {
        val EMPTY = CatalogVocabulary()

        /**
         * Sorting longest first makes the alternation try longer words before their prefixes, and
         * an empty result becomes "(?!)", which never matches.
         */
        private fun Set<String>.alternatives(flexibleSpace: Boolean = false): String {
            val ordered = map { it.canonical() }
                .filter(String::isNotBlank)
                .distinct()
                .sortedByDescending(String::length)
            return ordered.joinToString("|") { value ->
                if (!flexibleSpace) {
                    Regex.escape(value)
                } else {
                    // Words may be separated by spaces or hyphens.
                    val parts = value.split(' ')
                    buildString {
                        parts.forEachIndexed { index, part ->
                            if (index > 0) append("[ -]+")
                            append(Regex.escape(part))
                        }
                    }
                }
            }.ifEmpty { "(?!)" }
        }
    }
}
