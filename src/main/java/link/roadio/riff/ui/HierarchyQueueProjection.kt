/*
 * Carries what a contextual play needs to start a queue: the tapped row, the ordered tracks, the
 * tapped track's queue position and flags describing the source.
 */
package link.roadio.riff.ui

internal data class HierarchyQueueProjection(
    val selected: BrowserItem,
    val tracks: List<BrowserItem>,
    private val source: BrowserItem,
    val titleName: String,
    val selectedQueueIndex: Int,
    val permanentPlaylist: Boolean,
    val contextKey: String,
    val albumContext: Boolean,
    val audiobook: Boolean,
    val resume: Boolean,
) {
    // All tracks of the source in hierarchy order, computed on first access.
    val sourceTracks: List<BrowserItem> by lazy { orderedHierarchyTracks(source, false) }
}
