/*
 * Derives album identity facts from one node's attribute map, computing every value eagerly at
 * construction in declaration order.
 */
package link.roadio.cuetree

import java.util.SortedSet

/** Raw album identity facts of one source. */
internal data class AlbumFact(
  val index: Int,
  val node: Node,
  val filenameOrdinal: Int? = null,
  private val vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
) {
  val attrs: Map<String, List<String>> = node.attributes
  val displayAlbum: String = attrs.first("album").orEmpty()
  val album: String = displayAlbum.canonical()
  val title: String = attrs.first("title").orEmpty().canonical()
  /**
   * The set is emptied only when it is non-empty and every name is a placeholder; a mix keeps all
   * names.
   */
  val artist = components("artist").let { artist ->
    if (artist.isNotEmpty() && artist.all { it in vocabulary.placeholderArtists }) emptySet() else artist
  }
  val rawAa = components("albumArtist").let { albumArtist ->
    if (albumArtist.isNotEmpty() && albumArtist.all { it in vocabulary.placeholderAlbumArtists }) emptySet() else albumArtist
  }
  /**
   * A second pass over rawAa also clears sets made only of generic artists, while rawAa keeps
   * them.
   */
  val aa = rawAa.let { albumArtist ->
    if (albumArtist.isNotEmpty() && albumArtist.all { it in vocabulary.genericArtists }) emptySet() else albumArtist
  }
  val genre = components("genre")
  val comment = components("comment")
  /**
   * A four-digit year attribute wins, else the first four characters of date; "1999-05-01" gives
   * 1999 and "0000" gives null.
   */
  val year = (attrs.first("year")?.takeIf { it.matches(Regex("[0-9]{4}")) } ?: attrs.first("date")?.take(4))?.take(4)?.takeIf { it.matches(Regex("[0-9]{4}")) }?.toInt()?.takeIf { it > 0 }
  val track = number("trackNumber") ?: filenameOrdinal
  /**
   * For "3/12" in trackNumber, track is 3 and total falls back to 12.
   */
  val total = number("trackTotal") ?: number("trackNumber", 1)
  val disc = number("discNumber")
  val discs = number("discTotal") ?: number("discNumber", 1)
  /** Whether a track or disc number exceeds its declared total. */
  val boundsInvalid = track != null && total != null && track > total || disc != null && discs != null && disc > discs
  /** Whether the album is a placeholder name in the vocabulary. */
  val placeholderAlbum = vocabulary.placeholderAlbum(album)

  /**
   * Missing, non-numeric or non-positive parts give null, so "0/10" yields no number.
   */
  private fun number(key: String, part: Int = 0): Int? = attrs.first(key)?.split('/')?.getOrNull(part)?.trim()?.toIntOrNull()?.takeIf { it > 0 }

  /**
   * A missing key gives an empty set; values are canonicalized, blanks dropped, then sorted and
   * deduplicated.
   */
  private fun components(key: String): SortedSet<String> = (attrs[key] ?: emptyList()).map { it.canonical() }.filter { it.isNotBlank() }.toSortedSet()
}
