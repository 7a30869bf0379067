/*
 * Builds an album's player title: singles get a marked label, and artist singles prefix their
 * joined albumArtist values, or fall back to the title when those are blank.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.Album
import link.roadio.cuetree.AlbumKind

/** Title shown by the player for an album. */
fun Album.playerDisplayTitle(): String =
    when (kind) {
        AlbumKind.SINGLES -> "◇ Singles"
        AlbumKind.ARTIST_SINGLES -> {
            val artists = attributes["albumArtist"].orEmpty().joinToString("; ")
            if (artists.isBlank()) title else "$artists ◇ Singles"
        }
        else -> title
    }
