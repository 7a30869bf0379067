/*
 * Carries one queue occurrence with its queue revision, playback sources, display strings, an
 * optional audiobook flag and chapter lists keyed by Long.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter

data class PlannedOccurrence(
    val queueRevisionId: Long,
    val occurrence: PlaybackQueueOccurrence,
    val sources: List<PlaybackSourceRef>,
    val title: String,
    val artist: String,
    val album: String,
    val audiobook: Boolean? = null,
    val chapters: Map<Long, List<TocChapter>> = emptyMap(),
)
