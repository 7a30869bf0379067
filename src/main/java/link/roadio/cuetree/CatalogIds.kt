/*
 * Gives catalog nodes a deterministic total order and uses it in two ways: to pick one
 * representative among equivalent occurrences of a node, and to rebuild a snapshot in canonical
 * order. Ties after id and kind are broken by comparing string forms, so the result never depends
 * on list or map insertion order.
 */
package link.roadio.cuetree

// Total order on nodes: id, kind, parent, source, then sorted attributes.
private val occurrenceOrder = Comparator<Node> { a, b ->
    IdOrder.compare(a.id, b.id).takeIf { it != 0 }?.let { return@Comparator it }
    a.kind.compareTo(b.kind).takeIf { it != 0 }?.let { return@Comparator it }
    a.parentId.toString().compareTo(b.parentId.toString()).takeIf { it != 0 }?.let { return@Comparator it }
    a.source.toString().compareTo(b.source.toString()).takeIf { it != 0 }?.let { return@Comparator it }
    // Sorting the attribute map first makes its string form the same whatever order the keys were
    // added in.
    a.attributes.toSortedMap().toString().compareTo(b.attributes.toSortedMap().toString())
}

/**
 * Returns null when no candidate matches, and otherwise the matching index whose node comes first
 * in occurrence order, so the order of the candidates does not change the choice.
 */
internal fun List<Node?>.equivalentOccurrence(
    candidates: Iterable<Int>,
    original: Node,
): Int? = candidates.asSequence()
    .filter { index ->
        val node = this[index]
        // Null slots and other ids are skipped. With equal ids, a node matches if its kind is the
        // same or if both nodes are base identities.
        node != null && node.id == original.id && (
            node.kind == original.kind ||
                node.baseIdentity && original.baseIdentity
            )
    }
    .minWithOrNull { a, b -> occurrenceOrder.compare(this[a]!!, this[b]!!) }

/**
 * Returns a copy with nodes in occurrence order and with albums, artists, genres and attribute
 * records sorted by id; album source indices are rewritten so they still point at the same nodes.
 */
internal fun Snapshot.ordered(): Snapshot {
    val order = nodes.indices.sortedWith { a, b ->
        occurrenceOrder.compare(nodes[a], nodes[b])
    }
    // Maps each old node index to its new position so album sources can be rewritten.
    val remap = IntArray(nodes.size)
    // For order [2,0,1] this gives remap [1,2,0], so an album source 2 becomes 0.
    order.forEachIndexed { newIndex, oldIndex -> remap[oldIndex] = newIndex }
    return copy(
        nodes = order.map { nodes[it] },
        albums = albums.map { album -> album.copy(sources = album.sources.map(remap::get)) }
            .sortedBy { it.id },
        artists = artists.sortedBy { it.id },
        genres = genres.sortedBy { it.id },
        attributeCatalog = attributeCatalog.sortedBy { it.id },
    )
}
