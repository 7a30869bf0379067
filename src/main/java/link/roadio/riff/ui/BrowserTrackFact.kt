package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

/** Playback facts of a track-like row. */
data class BrowserTrackFact(
    val mediaId: MediaId,
    val playable: Boolean,
    val reactionKey: String,
    val sourceBindingId: Long? = null,
)
