/*
 * Advances a snapshot to a new generation. Nodes whose life has expired, or whose parent no longer
 * survives, are dropped. Albums, artists and genres are then re-derived from the surviving nodes
 * and dropped once their own lives expire. Removing any node triggers a full catalog rebuild, and
 * the result is validated and ordered before it is returned.
 */
package link.roadio.cuetree

private fun advancePublicationCatalogLife(
    generation: Long,
    albumsById: Map<Long, Album>,
    life: Life,
    albums: List<Long>,
): Life = life.referenced(
    referenced = albums.isNotEmpty(),
    available = albums.any { albumsById.getValue(it).life.available },
    generation = generation,
)

fun Snapshot.advancePublication(
    generation: Long,
    ttl: Long,
    grouping: AlbumGroupingPolicy = DefaultAlbumGroupingPolicy,
    vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
    ids: IdAllocator = RandomIds,
): Snapshot {
    require(generation > this.generation && ttl >= 0)
    validate(this)
    val before = nodes.toMutableList<Node?>()
    expireNodes(before, generation, ttl)
    val survivors = before.indices.filter { before[it] != null }
    // Maps old node indices to positions in the compacted list. With survivors at 0, 2 and 3,
    // index 2 maps to 1 and 3 maps to 2, and removed indices have no entry.
    val remap = survivors.withIndex().associate { (new, old) -> old to new }
    val processed = copy(generation = generation, nodes = before.filterNotNull())
    val albumCandidates = albums.mapNotNull { album ->
        val sources = album.sources.mapNotNull(remap::get)
        val tracks = orderedAlbumTrackIds(processed.nodes, sources)
        // A SINGLES album with no tracks still counts as available; any other album needs at least
        // one remaining available track.
        val available = (album.kind == AlbumKind.SINGLES && tracks.isEmpty()) ||
            tracks.any(processed::available)
        val life = album.life.referenced(
            referenced = sources.isNotEmpty() || album.kind == AlbumKind.SINGLES,
            available = available,
            generation = generation,
        )
        if (life.expired(generation, ttl)) {
            null
        } else {
            album.copy(tracks = tracks, sources = sources, life = life)
        }
    }
    // Only albums that kept a source can be linked from artists and genres. Sourceless albums
    // still stay in the album list until they expire.
    val albumById = albumCandidates
        .filter { it.sources.isNotEmpty() }
        .associateBy(Album::id)
    val artistCandidates = artists.mapNotNull { artist ->
        val albums = artist.albums.filter(albumById::containsKey)
        val life = advancePublicationCatalogLife(
            generation = generation,
            albumsById = albumById,
            life = artist.life,
            albums = albums,
        )
        if (life.expired(generation, ttl)) {
            null
        } else {
            artist.copy(albums = albums, life = life)
        }
    }
    val genreCandidates = genres.mapNotNull { genre ->
        val albums = genre.albums.filter(albumById::containsKey)
        val life = advancePublicationCatalogLife(
            generation = generation,
            albumsById = albumById,
            life = genre.life,
            albums = albums,
        )
        if (life.expired(generation, ttl)) {
            null
        } else {
            genre.copy(albums = albums, life = life)
        }
    }
    // A size mismatch means expireNodes removed at least one node, which is the only case that
    // rebuilds the catalog.
    val deleted = remap.size != nodes.size
    var candidate = processed.copy(
        albums = albumCandidates,
        artists = artistCandidates,
        genres = genreCandidates,
    )
    if (deleted) {
        // Keying genres by canonical name lets the builder reuse an existing genre's ref, so a new
        // GenreRef is only made for unknown names. If two genres share a canonical name, the later
        // one wins.
        val genres = candidate.genres.associateBy { canonical(it.name) }
        candidate = CatalogBuilder(
            ids = ids,
            genres = { name -> genres[canonical(name)]?.ref ?: GenreRef(text = canonical(name)) },
            grouping = grouping,
            ttl = ttl,
            cancel = Cancellation(),
            vocabulary = vocabulary,
        ).build(
            snapshot = candidate,
            previous = candidate,
            reuseExpansions = true,
        )
    }
    candidate = withAttributes(candidate, this, ttl)
    validate(candidate)
    return candidate.ordered()
}

fun expireNodes(nodes: MutableList<Node?>, generation: Long, ttl: Long) {
    // This is captured before anything is removed: nodes with a media id, an id.lo value and
    // identity flag 4, so the flag can move if such a node later disappears.
    val transferApplicable = nodes.mapIndexedNotNull { index, node ->
        if (node?.mediaId != null &&
            node.id.lo != null &&
            node.identityFlags and Flags.SHRT != 0
        ) {
            index to node
        } else {
            null
        }
    }
    nodes.indices.forEach { index ->
        nodes[index]?.takeIf { it.life?.expired(generation, ttl) == true }
            ?.let { nodes[index] = null }
    }
    // The loop repeats until a pass removes nothing, since dropping a directory can orphan its
    // children for the next pass.
    do {
        expireNodesTransferAliases(transferApplicable, nodes)
        val ids = nodes.filterNotNull()
            .filter { it.kind == NodeKind.DIRECTORY }
            .mapTo(HashSet(), Node::id)
        val baseIdentities = nodes.filterNotNull().filter { it.baseIdentity }
        var removed = false
        nodes.indices.forEach { index ->
            val node = nodes[index] ?: return@forEach
            // Nodes without a parent are never removed by this check.
            val parent = node.parentId ?: return@forEach
            val valid = when (node.kind) {
                // A fragment survives only while some base-identity node matches its parent
                // through IdOrder.matches; other kinds need a surviving directory parent.
                NodeKind.FRAGMENT -> baseIdentities.any { IdOrder.matches(it.id, it.flags, parent) }
                else -> parent in ids
            }
            if (!valid) {
                nodes[index] = null
                removed = true
            }
        }
    } while (removed)
    expireNodesTransferAliases(transferApplicable, nodes)
}

// Moves identity flag 4 from a removed node onto an equivalent surviving occurrence.
private fun expireNodesTransferAliases(
    transferApplicable: List<Pair<Int, Node>>,
    nodes: MutableList<Node?>,
) {
    // Only sources whose original slot is now empty are handled, and nothing changes when no
    // equivalent occurrence is found.
    transferApplicable.forEach { (index, source) ->
        if (nodes[index] != null) return@forEach
        val target = nodes.equivalentOccurrence(nodes.indices, source) ?: return@forEach
        nodes[target] = requireNotNull(nodes[target]).let { replacement ->
            replacement.copy(identityFlags = replacement.identityFlags or Flags.SHRT)
        }
    }
}
