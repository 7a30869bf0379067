/*
 * Flattens a browser node into the tracks beneath it, using the node's catalog whenever one is
 * attached. Playlists keep their own rows and order. Other nodes are walked down to their track
 * leaves, then filtered by media id and playability, and deduplicated.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

fun orderedHierarchyTracks(source: BrowserItem, playableOnly: Boolean = true): List<BrowserItem> {
    source.catalog?.let { return it.tracks(source.id, playableOnly, source.ignoreLeadingArticles) }
    if (source.kind == BrowserKind.PLAYLIST) {
        // Row positions, not items, are kept so that selectRows can pick them; with playableOnly
        // false every index passes.
        val positions = source.children.indices.filter { position ->
            !playableOnly || (if (source.children is BrowserRows) {
                source.children.playable(position)
            } else {
                source.children[position].playable
            })
        }.toIntArray()
        return source.children.selectRows(positions)
    }
    val seen = linkedSetOf<MediaId>()
    // Entries without a media id are always dropped. For non-album sources, only the first entry
    // for each media id survives, so a track shared by two albums of one artist appears once.
    return collectHierarchyTracks(source).filter { it.mediaId != null && (!playableOnly || it.playable) }.filter {
        source.kind == BrowserKind.PLAYLIST ||
            source.kind == BrowserKind.ALBUM ||
            seen.add(requireNotNull(it.mediaId))
    }
}

fun materializedHierarchyTracks(source: BrowserItem): List<BrowserItem> {
    return orderedHierarchyTracks(source, playableOnly = false)
}

fun collectHierarchyTracks(source: BrowserItem): List<BrowserItem> {
    source.catalog?.tracks(
        source.id,
        playableOnly = false,
        ignoreLeadingArticles = source.ignoreLeadingArticles,
    )?.let { return it }
    if (source.kind == BrowserKind.PLAYLIST) return source.children
    return collectAllHierarchyTracks(source)
}

private fun collectAllHierarchyTracks(source: BrowserItem): List<BrowserItem> {
    // A TRACK is its own leaf and its children are never visited; any other kind yields its
    // children's tracks in order.
    return if (source.kind == BrowserKind.TRACK) {
        listOf(source)
    } else {
        source.children.flatMap { child -> collectAllHierarchyTracks(child) }
    }
}
