/*
 * Splits raw genre tag values into components and attaches the genre ids matched for each one. A
 * local cache wraps the matcher: each string is matched as given and, if different, in its
 * comparison text, and the two id sets are unioned. The splitter treats "any id found" as
 * recognition of a whole piece. Each emitted piece is then matched again, this time from the
 * cache.
 */
package link.roadio.riff.indexer.core.tags.genre

import link.roadio.riff.indexer.core.tags.list.TagValueListParser
import link.roadio.riff.indexer.level1.GenreMatcher

object GenreParser {
    const val REVISION = "GENRE-PROCESSING-V2/TAG-VALUE-LIST-V2"

    data class Component(val text: String, val genreIds: Set<Long>)

    fun parse(values: List<String>, matcher: GenreMatcher): List<Component> {
        val cache = linkedMapOf<String, Set<Long>>()
        /**
         * Memoizing per exact string means the matcher sees each distinct piece at most once.
         * Without it, the splitter's repeated recognition checks plus the final map would query
         * the matcher again.
         */
        fun match(value: String): Set<Long> = cache.getOrPut(value) {
            val stripped = comparisonText(value)
            val directMatches = matcher.match(value)
            if (stripped == value) directMatches else directMatches + matcher.match(stripped)
        }
        return TagValueListParser.split(values, TagValueListParser.DelimiterPolicy.GENRE) { match(it).isNotEmpty() }
            .map { Component(it, match(it)) }
    }

    // Drops whitespace before and after '/' and '&' for comparison only.
    fun comparisonText(value: String): String {
        val result = StringBuilder()
        val whitespace = StringBuilder()
        value.trim().forEach { character ->
            if (character.isWhitespace()) {
                whitespace.append(character)
            } else {
                // For example, "Drum & Bass" becomes "Drum&Bass": the space before '&' is
                // discarded when '&' arrives, and the space after it is dropped because the last
                // output is '&'. "Hip Hop" keeps its space.
                if (character != '/' && character != '&' &&
                    result.lastOrNull() != '/' && result.lastOrNull() != '&'
                ) {
                    result.append(whitespace)
                }
                whitespace.setLength(0)
                result.append(character)
            }
        }
        return result.toString()
    }
}
