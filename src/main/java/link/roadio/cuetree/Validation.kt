/*
 * Checks every structural rule of a catalog snapshot and throws IllegalArgumentException through
 * require at the first broken one. Nodes are checked first: their parent links, their
 * kind-specific shape, their fragment numbering and their table observations. The attribute
 * catalog follows, then albums, whose id-to-availability map is built once and reused by the
 * artist and genre checks. Availability must propagate upward: a node's parent, an album's tracks,
 * and an artist's or genre's albums. Every lifecycle generation must also stay within the
 * snapshot's generation.
 */
package link.roadio.cuetree

/**
 * Validates the closed graph, typed attributes, lifecycle bounds, classification inputs, and the album↔track dual index.
 */
fun validate(snapshot: CatalogView) {
    require(snapshot.generation >= 0L && snapshot.identityScheme.isNotBlank())
    val directoryIds = mutableSetOf<NodeId>()
    val rootSources = mutableSetOf<Pair<String, String>>()
    val directoryChildren = mutableSetOf<Pair<NodeId?, String>>()
    snapshot.nodes.forEachIndexed { index, node ->
        validateLife(snapshot, node.life)
        validateAttributes(snapshot, node.attributes)
        validateAttributes(snapshot, node.sourceEvidence)
        if (node.kind != NodeKind.FRAGMENT && !node.isRoot) {
            // Apart from roots and fragments, each node needs a unique (parentId, name) pair, so
            // two siblings cannot share a name.
            require(directoryChildren.add(node.parentId to node.name))
        }
        // Only the bits in 0b110 and 0x400 may be set in identityFlags; any other bit fails.
        require(node.identityFlags and (0b110 or Flags.FAILEDL2).inv() == 0)
        if (node.isRoot) {
            val source = requireNotNull(node.source)
            require(!source.provider.isNullOrBlank() && !source.locator.isNullOrBlank())
            val root = node.attributes["sourceRootIdentity"].orEmpty().singleOrNull()
            // Roots are keyed per provider by their single sourceRootIdentity value, or by locator
            // when that attribute is absent or has several values, so two roots with the same key
            // are rejected.
            require(rootSources.add(source.provider to (root?.let { "identity:$it" } ?: "locator:${source.locator}")))
        } else {
            require(node.parentId != null)
            val parent = requireNotNull(snapshot.parentOf(index))
            require(parent != index)
            val parentNode = snapshot.nodes[parent]
            // A fragment must hang under a node with baseIdentity; any other child must hang under
            // a DIRECTORY.
            require(if (node.kind == NodeKind.FRAGMENT) parentNode.baseIdentity else parentNode.kind == NodeKind.DIRECTORY)
            // An available child under an unavailable parent is rejected.
            require(!node.life.available || parentNode.life.available)
            val source = node.source
            require(source == null || (source.provider == null && source.locator == null && source.name.component()))
        }
        when (node.kind) {
            NodeKind.DIRECTORY,
            NodeKind.METADATA,
            -> {
                // The id must have no lo part and must be unique among DIRECTORY and METADATA
                // nodes.
                require(node.id.lo == null && directoryIds.add(node.id))
                require(node.source != null && node.span == null && node.identityFlags == 0)
            }

            NodeKind.MEDIA -> require(node.source != null && node.span == null)
            NodeKind.FAILEDL1 -> require(node.source != null && node.span == null && node.identityFlags and Flags.FAILEDL2 == 0)
            NodeKind.FRAGMENT -> {
                require(node.source == null && node.span != null)
                val current = node.attributes.first("fragment")?.toLongOrNull()
                val total =
                    node.attributes.first("totalFragments")?.toLongOrNull()
                // Both values must parse as Long, and the fragment number must lie in 1..total:
                // fragment 2 of 2 passes, while 0 of 2, 3 of 2 or a non-numeric value fails.
                require(
                    current != null &&
                        total != null &&
                        current in 1L..total,
                )
            }
        }
        require(node.tables.isEmpty() || node.kind == NodeKind.MEDIA || node.kind == NodeKind.METADATA || node.kind == NodeKind.FAILEDL1)
        // By precedence this reads MEDIA || (FAILEDL1 && mediaId != null): a FAILEDL1 node may
        // carry source evidence only once it has a media id.
        require(node.sourceEvidence.isEmpty() || node.kind == NodeKind.MEDIA || node.kind == NodeKind.FAILEDL1 && node.mediaId != null)
        node.tables.forEach { observation ->
            validateAttributes(snapshot, observation.attributes)
            observation.sections.forEach { validateAttributes(snapshot, it.attributes) }
            // Every table observation needs at least two sections, and each section reference must
            // be null or non-blank.
            require(observation.sections.size > 1)
            observation.sections.forEach { require(it.reference?.isNotBlank() != false) }
        }
        // A mediaId requires either an id with a lo part or the 0b100 flag.
        require(node.mediaId == null || node.id.lo != null || node.identityFlags and Flags.SHRT != 0)
        require(node.identityFlags and Flags.FAILEDL2 == 0 || node.kind == NodeKind.MEDIA)
        // Walking up the parent chain must never revisit a node.
        var parent = snapshot.parentOf(index)
        val seen = mutableSetOf<Int>()
        while (parent != null) {
            require(seen.add(parent))
            parent = snapshot.parentOf(parent)
        }
    }
    require(snapshot.genres.map { it.id }.distinct().size == snapshot.genres.size)
    val attributeIds = mutableSetOf<AttributeId>()
    snapshot.attributeCatalog.forEach {
        validateLife(snapshot, it.life)
        require(attributeIds.add(it.id))
        // The result of entry() is discarded.
        it.value.entry()
    }
    val availability = snapshot.albums.associate { it.id to it.life.available }
    // associate keeps one entry per key, so a size mismatch means duplicate album ids.
    require(availability.size == snapshot.albums.size)
    require(snapshot.albums.count { it.kind == AlbumKind.SINGLES } <= 1)
    val artistSingles = snapshot.albums.filter { it.kind == AlbumKind.ARTIST_SINGLES }
    artistSingles.map { it.attributes["albumArtist"].orEmpty() }.forEach {
        // Each ARTIST_SINGLES album must yield a credit from its albumArtist values, and the next
        // check requires those credits to be distinct.
        require(SinglesClassifier.credit(it) != null)
    }
    require(
        artistSingles.map { SinglesClassifier.credit(it.attributes["albumArtist"].orEmpty()) }
            .distinct().size ==
            artistSingles.size,
    )
    // Every singles-type album may draw only from in-range base-identity nodes that carry no
    // tables.
    snapshot.albums.filter { it.kind.isSingles() }.forEach { album ->
        album.sources.forEach {
            require(
                it in snapshot.nodes.indices &&
                    snapshot.nodes[it].baseIdentity &&
                    snapshot.nodes[it].tables.isEmpty(),
            )
        }
    }
    snapshot.albums.forEach { album ->
        validateLife(snapshot, album.life)
        validateAttributes(snapshot, album.attributes)
        if (album.kind == AlbumKind.EXPLICIT) {
            require(
                album.sources.all {
                    it in snapshot.nodes.indices &&
                        snapshot.nodes[it].kind == NodeKind.FRAGMENT
                },
            )
            // For EXPLICIT albums, the track list must be the sources' media ids in source order,
            // and it must also match orderedAlbumTrackIds below.
            require(
                album.tracks ==
                    album.sources.map {
                        snapshot.nodes[it].mediaId
                    },
            )
        }
        require(album.tracks == orderedAlbumTrackIds(snapshot.nodes, album.sources))
        album.tracks.forEach { require(snapshot.sources(it).isNotEmpty()) }
        val trackSet = album.tracks.toHashSet()
        // Sources must be unique and in range, and each source's mediaId must be one of the
        // album's tracks.
        require(
            album.sources.distinct().size == album.sources.size &&
                album.sources.all {
                    it >= 0 &&
                        it < snapshot.nodes.size &&
                        snapshot.nodes[it].mediaId in
                        trackSet
                },
        )
        // An empty SINGLES album counts as available. Any other album is available only when at
        // least one track is: two tracks, both unavailable, force available=false.
        require(album.life.available == (if (album.kind == AlbumKind.SINGLES && album.tracks.isEmpty()) true else album.tracks.any(snapshot::available)))
    }
    require(snapshot.artists.map { it.id }.distinct().size == snapshot.artists.size)
    require(snapshot.artists.map { it.key }.distinct().size == snapshot.artists.size)
    snapshot.artists.forEach { artist ->
        validateLife(snapshot, artist.life)
        validateAttributes(snapshot, artist.attributes)
        // An artist's album ids must be unique and must name existing albums, and the artist is
        // available only if one of those albums is.
        require(artist.albums.distinct().size == artist.albums.size && artist.albums.all { it in availability })
        require(artist.life.available == artist.albums.any { availability[it] == true })
    }
    require(snapshot.genres.map { it.ref }.distinct().size == snapshot.genres.size)
    snapshot.genres.forEach { genre ->
        validateLife(snapshot, genre.life)
        validateAttributes(snapshot, genre.attributes)
        require(
            genre.albums.distinct().size == genre.albums.size &&
                genre.albums.all {
                    it in availability
                },
        )
        require(genre.life.available == genre.albums.any { availability[it] == true })
    }
}

@JvmName("validateView") fun CatalogView.validate() = validate(this)

/**
 * A life's generation must lie in 0..snapshot generation, so with snapshot generation 5 a life at
 * 6 fails.
 */
private fun validateLife(
    view: CatalogView,
    life: Life,
) {
    require(life.generation in 0L..view.generation)
}

private fun validateAttributes(
    view: CatalogView,
    map: Map<String, List<String>>,
) {
    // This is skipped when the catalog is empty; otherwise every typed attribute id must resolve
    // in the catalog.
    if (view.attributeCatalog.isNotEmpty()) typed(map).forEach { require(view.attribute(it.id) != null) { "Missing attribute" } }
}
