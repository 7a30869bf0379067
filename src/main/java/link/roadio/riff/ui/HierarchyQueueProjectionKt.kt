/*
 * Builds a play queue from a tapped row and later turns queue entries back into tracks.
 * contextualPlayProjection stores the source's reactionKey as contextKey. queueContextTracks turns
 * that key back into the ordered tracks, using the root's catalog when there is one and otherwise
 * a depth-first search for the first item with that key.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

internal fun contextualPlayProjection(container: BrowserItem, selectedItemId: String): HierarchyQueueProjection? {
    val selected = container.children.rowById(selectedItemId) ?: return null
    // Playlists pin the queue position at 0 and rotate the queue so a tapped track comes first.
    val permanentPlaylist = selected.kind == BrowserKind.PLAYLIST || container.kind == BrowserKind.PLAYLIST
    // A row that is not a track queues its own tracks and sets resume.
    val source = if (selected.kind == BrowserKind.TRACK) container else selected
    val allTracks = orderedHierarchyTracks(source)
    // The row id is matched first, then the first track with an equal media id; a result of -1
    // returns null.
    val tappedIndex = when (selected.kind) {
        BrowserKind.TRACK ->
            allTracks.indices.firstOrNull { allTracks.rowId(it) == selectedItemId }
                ?: allTracks.indexOfFirst { track -> track.mediaId == selected.mediaId }
        else -> 0
    }.takeIf { it >= 0 } ?: return null
    // Playlists rotate the queue so the tapped track comes first.
    val queue = if (permanentPlaylist && selected.kind == BrowserKind.TRACK) {
        // Example: with five tracks and tapped index 3, the queue order is 3, 4, 0, 1, 2.
        allTracks.selectRows(((tappedIndex until allTracks.size) + (0 until tappedIndex)).toIntArray())
    } else allTracks
    val queuePosition = if (permanentPlaylist) 0 else tappedIndex
    return HierarchyQueueProjection(
        selected = selected,
        tracks = queue,
        source = source,
        titleName = source.label,
        selectedQueueIndex = queuePosition,
        permanentPlaylist = permanentPlaylist,
        contextKey = source.reactionKey,
        albumContext = source.kind == BrowserKind.ALBUM,
        audiobook = source.audiobook,
        resume = selected.kind != BrowserKind.TRACK,
    )
}

internal fun queueTrackForOccurrence(
    root: BrowserItem,
    contextKey: String?,
    ordinal: Int,
    mediaId: MediaId,
    playableOnly: Boolean = true,
): BrowserItem? {
    if (ordinal < 0) return null
    // An ordinal counts only if the track at that position still has the expected media id;
    // otherwise the result is null.
    return queueContextTracks(root, contextKey, playableOnly).getOrNull(ordinal)
        ?.takeIf { it.mediaId == mediaId }
}

internal fun queueContextTracks(
    root: BrowserItem,
    contextKey: String?,
    playableOnly: Boolean = true,
): List<BrowserItem> {
    if (contextKey == null) return emptyList()
    root.catalog?.let { return it.tracks(contextKey, playableOnly) }
    return findContextItem(contextKey, root)
        ?.let { orderedHierarchyTracks(it, playableOnly) }
        .orEmpty()
}

private fun findContextItem(key: String, item: BrowserItem): BrowserItem? {
    if (item.reactionKey == key) return item
    item.children.forEach { child ->
        findContextItem(key, child)?.let { return it }
    }
    return null
}
