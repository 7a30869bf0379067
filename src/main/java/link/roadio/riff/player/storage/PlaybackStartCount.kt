/*
 * Records how many starts a media item has within one history generation.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId

data class PlaybackStartCount(
    val mediaId: MediaId,
    val historyGeneration: Long,
    val starts: Long,
)
