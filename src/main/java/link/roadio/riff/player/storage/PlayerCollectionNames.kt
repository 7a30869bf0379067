/*
 * Builds collection names whose 120-character limits count ICU grapheme clusters, not UTF-16
 * units. Playlist names are trimmed, checked and turned into an NFKC case-folded key, and a book's
 * bookmark name is cut at a cluster boundary.
 */
package link.roadio.riff.player.storage

import android.icu.lang.UCharacter
import android.icu.text.BreakIterator
import android.icu.text.Normalizer2
import java.util.Locale

fun normalizedPlaylistName(name: String): String {
    val trimmed = name.trim()
    // Throws IllegalArgumentException on blank or over-long names.
    require(trimmed.isNotEmpty() && graphemeCount(trimmed) <= 120)
    return UCharacter.foldCase(Normalizer2.getNFKCInstance().normalize(trimmed), true)
}

fun graphemeCount(value: String): Int {
    val breakIterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    breakIterator.setText(value)
    // Each boundary after the start closes one grapheme cluster.
    var count = 0
    while (breakIterator.next() != BreakIterator.DONE) {
        count++
    }
    return count
}

fun bookCollectionName(title: String): String {
    val clean = title.trim().ifBlank { "Book" }
    val prefix = "Bookmarks for "
    // UTF-16 length never undercounts clusters, so passing this check means the name fits.
    if (prefix.length + clean.length <= 120) return "$prefix$clean"
    val breakIterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    breakIterator.setText(clean)
    val maximumPrefixLength = 120 - graphemeCount(prefix)
    var end = 0
    repeat(maximumPrefixLength) {
        // A title that runs out of clusters keeps its full text.
        end = breakIterator.next().takeIf { next -> next != BreakIterator.DONE } ?: return "$prefix$clean"
    }
    return prefix + clean.substring(0, end).trimEnd()
}
