/*
 * Album categories, where SINGLES and ARTIST_SINGLES both count as singles.
 */
package link.roadio.cuetree

enum class AlbumKind {
    ORDINARY,
    EXPLICIT,
    SINGLES,
    ARTIST_SINGLES;

    fun isSingles(): Boolean {
        return this == SINGLES || this == ARTIST_SINGLES
    }
}
