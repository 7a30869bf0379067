/*
 * Immutable snapshot of the now-playing screen. Its defaults describe the idle state: a
 * placeholder title, zero progress, no seeking and "0:00" clocks.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

/**
 * Elapsed and duration are stored as display text, separately from the numeric positionFraction.
 */
data class NowPlayingUiState(
    val mediaId: MediaId? = null,
    val title: String = "Nothing played yet",
    val artist: String = "",
    val album: String = "",
    val chapter: String? = null,
    val positionFraction: Float = 0f,
    val canSeek: Boolean = false,
    val elapsed: String = "0:00",
    val duration: String = "0:00",
    val playing: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Boolean = false,
    val aiReactionEligible: Boolean = false,
    val bookTitleContext: Boolean = false,
    val effectiveBook: Boolean = false,
    val artwork: ArtworkUiState = ArtworkUiState(),
)
