/*
 * Presents a browser catalog as a read-only map from media id to track, so nothing is copied up
 * front.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.ui.BrowserCatalog
import link.roadio.riff.ui.BrowserItem

internal class TrackLookupMap(
    private val catalog: BrowserCatalog,
    private val model: PlayerLibraryModel,
) : AbstractMap<MediaId, BrowserItem>() {
    /**
     * Iteration visits only the model's mediaIds and skips ids the catalog cannot resolve.
     */
    override val entries: Set<Map.Entry<MediaId, BrowserItem>>
        get() = model.mediaIds.mapNotNullTo(linkedSetOf()) { mediaId ->
            get(mediaId)?.let { track -> java.util.AbstractMap.SimpleImmutableEntry(mediaId, track) }
        }

    /**
     * Aliased keys resolve through their target.
     */
    override fun get(key: MediaId): BrowserItem? = catalog.track(model.mediaAliases[key] ?: key)
}
