/*
 * Declares the lookups the browser uses to find items, tracks and memberships by id or context
 * key, check availability and read per-track metadata. By default, tracks returns playable items
 * with leading articles kept.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

interface BrowserCatalog {
    fun track(mediaId: MediaId): BrowserItem?
    fun find(id: String): BrowserItem?
    fun tracks(contextKey: String, playableOnly: Boolean = true, ignoreLeadingArticles: Boolean = false): List<BrowserItem>
    fun entities(categoryId: String): List<BrowserMembership>
    fun mediaIds(contextKey: String): Set<MediaId>
    fun available(mediaId: MediaId): Boolean
    fun trackFacts(): List<BrowserTrackFact>
    fun directoryPaths(): Map<MediaId, List<List<String>>>
    fun preferredBinding(rowId: String): Long?
    fun trackKey(mediaId: MediaId): BrowserRowKey?
}
