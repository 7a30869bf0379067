/*
 * Returns a set, so duplicate ids reached through several banned keys or tree paths collapse into
 * one.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId

/**
 * Tracks whose own reaction, or an ancestor's, bans them from AI Queue. Playlists and everything
 * below them are skipped. When the root has a catalog, banned reaction keys are resolved through it
 * directly instead of walking the tree.
 */
fun effectiveAiBannedMediaIds(
    root: BrowserItem,
    reactions: Map<String, ReactionState>,
): Set<MediaId> {
    // The walk's playlist check and ancestor flag play no part here. Each banned key adds whatever
    // ids catalog.mediaIds returns for it.
    root.catalog?.let { catalog ->
        return reactions.asSequence()
            .filter { (_, state) -> state.ownBanned }
            .flatMap { (keyText, _) -> catalog.mediaIds(keyText).asSequence() }
            .toSet()
    }
    val result = mutableSetOf<MediaId>()
    fun walk(item: BrowserItem, ancestorBanned: Boolean) {
        // Returning at a playlist stops descent, so nothing under a playlist is added through it,
        // even when the playlist itself is banned.
        if (item.kind == BrowserKind.PLAYLIST) return
        // Once an ancestor is banned, the flag stays true for its whole subtree. A missing
        // reaction counts as not banned.
        val ownBanned = ancestorBanned || reactions[item.reactionKey]?.ownBanned == true
        // Only TRACK items with a media id enter the set. Banned folders just pass the flag down
        // to their children.
        if (item.kind == BrowserKind.TRACK && ownBanned) item.mediaId?.let(result::add)
        item.children.forEach { child -> walk(child, ownBanned) }
    }
    walk(root, ancestorBanned = false)
    return result
}
