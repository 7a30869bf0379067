/*
 * Finds playback tracks by media id, and records a generation and the projection the catalog
 * reflects.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId

interface PlayerPlaybackCatalog {
    val generation: Long
    val projection: PlayerLibraryProjection

    fun lookup(
        mediaId: MediaId,
        contextKey: String? = null,
        ordinal: Int = -1,
    ): PlaybackCatalogTrack
}
