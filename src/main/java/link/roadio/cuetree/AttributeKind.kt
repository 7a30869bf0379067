/*
 * Gives each attribute kind a one-byte code, used when hashing values, and the string key it has
 * in attribute maps. Numeric kinds hold a Long instead of text. Extensions store their own key
 * inside the text.
 */
package link.roadio.cuetree

enum class AttributeKind(val code: Int, val key: String, val numeric: Boolean = false) {
  UNKNOWN(0, ""),
  MIME_TYPE(1, "mimeType"),
  TITLE(2, "title"),
  TRACK(3, "trackNumber", true),
  TOTAL_TRACKS(4, "trackTotal", true),
  ALBUM(5, "album"),
  ARTIST(6, "artist"),
  ALBUM_ARTIST(7, "albumArtist"),
  GENRE(8, "genreId", true),
  YEAR(9, "year", true),
  DISC(10, "discNumber", true),
  TOC(11, "toc"),
  GENRE_TEXT(12, "genre"),
  TOTAL_DISCS(13, "discTotal", true),
  ALBUM_GROUP(14, "albumGroup", true),
  ALBUM_TOTAL_TRACKS(15, "albumTotalTracks", true),
  MEDIA_KIND(16, "mediaKind", true),
  FRAGMENT(17, "fragment", true),
  TOTAL_FRAGMENTS(18, "totalFragments", true),
  REPLAY_GAIN(32, "replayGain"),
  EXTENSION(0x7f, "");
}
