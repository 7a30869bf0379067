package link.roadio.riff.player.library

import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter

/** A playback source together with its chapter list. */
data class CatalogPlaybackBinding(
    val source: PlaybackSourceRef,
    val chapters: List<TocChapter>
)
