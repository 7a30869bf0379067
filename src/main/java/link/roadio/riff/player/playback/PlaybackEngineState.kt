/*
 * Immutable snapshot of the player for display and control: the current queue entry and media
 * identity, its title, artist and album, position and duration, mode flags, artwork and any error.
 * The defaults describe a player that has played nothing.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.ui.ArtworkUiState

data class PlaybackEngineState(
    val queueRevisionId: Long? = null,
    val occurrenceId: Long? = null,
    val mediaId: MediaId? = null,
    val chosenBindingId: Long? = null,
    val title: String = "Nothing played yet",
    val artist: String = "",
    val album: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playWhenReady: Boolean = false,
    val isPlaying: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Boolean = false,
    val playbackState: Int = 0,
    val artwork: ArtworkUiState? = null,
    val error: String? = null,
)
