/*
 * Builds a playback binding for a catalog node by walking from a base node up to its root,
 * collecting the path names and the root's single source identity, then hashing these with the
 * media id, span and sorted attributes into a source key. Chapters are read from the base node's
 * tables and clipped to the source node's span.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.CatalogView
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.PlaybackSourceSegment

class CuetreePlaybackBindings(
    private val snapshot: CatalogView,
    private val hash: (ByteArray) -> Long,
) {
    fun binding(index: Int, base: Int): CatalogPlaybackBinding? {
        val source = snapshot.nodes[index]
        // A source without a media id, or a base node lacking baseIdentity, yields no binding.
        source.mediaId ?: return null
        val baseNode = snapshot.nodes[base]
        if (!baseNode.baseIdentity) return null

        // Path names from the base node up to (not including) its root.
        val local = mutableListOf<String>()
        var current = base
        while (!snapshot.nodes[current].isRoot) {
            local += snapshot.nodes[current].name
            // A node with no parent before a root is reached makes the whole binding null.
            current = snapshot.parentOf(current) ?: return null
        }
        val identities = snapshot.nodes[current].attributes["sourceRootIdentity"] ?: return null
        // The root must carry exactly one sourceRootIdentity value; none or several give null.
        val rootIdentity = identities.singleOrNull() ?: return null
        val path = local.asReversed()
        val mediaHex = MediaId(source.id.hi, source.id.lo ?: 0L, source.id.lo != null).hex()
        val token = listOf(
            rootIdentity,
            path.joinToString("\u0000"),
            mediaHex,
            source.span.toString(),
            source.attributes.toSortedMap().toString(),
        ).joinToString("\u0000")
        val key = hash(token.toByteArray())
        val rootId = hash(rootIdentity.toByteArray())
        val ref = PlaybackSourceRef(
            bindingId = key,
            rootBindingId = rootId,
            segments = path.map { segment -> PlaybackSourceSegment(segment, "") },
            beginUs = source.span?.beginUs,
            endUs = source.span?.endUs,
        )
        val chapters = indexedChapters(baseNode, source)
        return CatalogPlaybackBinding(
            source = ref,
            chapters = chapters,
        )
    }
}
