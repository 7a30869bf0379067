/*
 * Maps source indices to the ids of their nodes, keeping the given order.
 */
package link.roadio.cuetree

fun orderedAlbumTrackIds(nodes: List<Node>, sources: List<Int>): List<MediaId> =
    sources.map { nodes[it].id }
