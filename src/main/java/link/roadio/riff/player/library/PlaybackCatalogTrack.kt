/*
 * Bundles a playback row with its sources, chapters keyed by id, and an optional binding id.
 */
package link.roadio.riff.player.library

import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter

data class PlaybackCatalogTrack(
    val row: BrowserItem?,
    val sources: List<PlaybackSourceRef>,
    val chapters: Map<Long, List<TocChapter>>,
    val contextBindingId: Long? = null,
)
