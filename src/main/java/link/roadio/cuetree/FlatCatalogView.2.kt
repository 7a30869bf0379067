/*
 * Checks that a set of flat catalog tables and their CatalogView agree, and fails through require
 * on the first mismatch. Each table's ids are checked for order first, then validate(view) runs.
 * After that, each node's album back-references are compared with the view's album sources, and
 * the media-bearing nodes are matched, in order, against the media buckets.
 */
package link.roadio.cuetree

/**
 * Each id is compared only with the one before it. Strict mode rejects equal neighbours, while
 * non-strict mode allows repeats. A count of zero or one always passes.
 */
private inline fun validateOrdered(
    count: Int,
    strict: Boolean,
    idAt: (Int) -> MediaId,
) {
    var previous: MediaId? = null
    repeat(count) { index ->
        val current = idAt(index)
        previous?.let {
            val comparison = IdOrder.compare(it, current)
            require(if (strict) comparison < 0 else comparison <= 0) { "Unsorted Cuetree records" }
        }
        previous = current
    }
}

/**
 * Raw Long ids are wrapped as MediaId and checked strictly, so a duplicate id fails just like one
 * out of order.
 */
private inline fun validateScalars(
    count: Int,
    idAt: (Int) -> Long,
) {
    validateOrdered(count, strict = true) { index -> MediaId(idAt(index)) }
}

fun validateFlatCatalogs(flat: FlatCatalogs, view: CatalogView) {
    val media = flat.mdia()
    val albums = flat.albm()
    val artists = flat.arts()
    val genres = flat.gnrv()
    validateScalars(media.attributesLength()) { index ->
        requireNotNull(media.attributes(index)).id()
    }
    repeat(media.attributesLength()) { index ->
        readCatalogAttribute(requireNotNull(media.attributes(index)), true)
    }
    // Nodes use non-strict order, so several nodes may share one id.
    validateOrdered(media.nodesLength(), strict = false) { index ->
        readNodeId(requireNotNull(media.nodes(index)))
    }
    validateScalars(albums.albumsLength()) { index -> requireNotNull(albums.albums(index)).id() }
    validateScalars(artists.artistsLength()) { index ->
        requireNotNull(artists.artists(index)).id()
    }
    validateScalars(genres.genresLength()) { index -> requireNotNull(genres.genres(index)).id() }
    validate(view)

    // Node index -> indices of the albums that list that node as a source.
    val sourcesByAlbum = buildMap<Int, MutableList<Int>> {
        // distinct() records an album only once per node. Album indices are added in ascending
        // order, so each expected list is sorted.
        repeat(albums.albumsLength()) { albumIndex ->
            view.albumSources(albumIndex).distinct().forEach { node ->
                getOrPut(node) { mutableListOf() }.add(albumIndex)
            }
        }
    }

    // Media-bearing nodes must be listed, in order, in the bucket matching their id's high part,
    // and every bucket must list exactly those nodes.
    var currentBucket: Long? = null
    var currentSource = 0
    var bucketIndex = 0
    repeat(media.nodesLength()) { nodeIndex ->
        val node = requireNotNull(media.nodes(nodeIndex))
        // Only nodes that carry album indices are checked against the view's reverse map.
        if (node.albumIndicesAsByteBuffer() != null) {
            require(
                view.albumsForSource(nodeIndex) ==
                    (sourcesByAlbum[nodeIndex] ?: emptyList<Int>()),
            ) { "Invalid reverse album membership" }
        }
        // The kind comes from the flag bits at position 13 and above. A value past the last entry
        // throws instead of failing the require.
        val kind = NodeKind.entries[node.flags() ushr 13]
        if (kind != NodeKind.MEDIA && kind != NodeKind.FRAGMENT &&
            kind != NodeKind.FAILEDL1
        ) {
            require(!node.hasMediaLo())
        }
        if (kind != NodeKind.FRAGMENT) require(!node.hasParentMediaLo())
        if (!node.hasParentId()) require(!node.hasParentMediaLo())
        // && binds tighter than ||, so the flag-8 test applies only to FAILEDL1. MEDIA and
        // FRAGMENT nodes always enter.
        if (
            kind == NodeKind.MEDIA || kind == NodeKind.FRAGMENT ||
            kind == NodeKind.FAILEDL1 &&
            (node.flags() and 8) == 0
        ) {
            val id = readNodeId(node)
            val bucketHi = id.hi
            // When the hi part changes, the previous bucket must have had all of its sources
            // matched. For example, ids with hi 5, 5, 7 need bucket 0 to list exactly those two
            // nodes, and bucket 1 to list one.
            if (currentBucket != bucketHi) {
                currentBucket?.let {
                    require(currentSource == requireNotNull(media.media(bucketIndex++)).sourcesLength())
                }
                require(bucketIndex < media.mediaLength() && requireNotNull(media.media(bucketIndex)).hi() == id.hi)
                currentBucket = id.hi
                currentSource = 0
            }
            val bucket = requireNotNull(media.media(bucketIndex))
            // Sources must appear in the same order as the nodes.
            require(currentSource < bucket.sourcesLength() && bucket.sources(currentSource++) == nodeIndex)
        }
    }
    // This closes the last bucket. The next check then rejects leftover buckets, so with no media
    // nodes the media table must be empty.
    currentBucket?.let { require(currentSource == requireNotNull(media.media(bucketIndex++)).sourcesLength()) }
    require(bucketIndex == media.mediaLength())
}
