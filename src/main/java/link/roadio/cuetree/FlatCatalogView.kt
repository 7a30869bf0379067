/*
 * Presents the flat catalog tables held by FlatCatalogs through the CatalogView interface. The
 * index accessors re-read node, album, artist and genre records from those tables on every call,
 * while the decoded lists passed to the constructor stay fixed. Flag words carry availability in
 * bit 0 and the kind in the high bits. Attribute tests turn a key/value pair into an attribute id
 * once and cache it. Parent and source lookups combine id searches delegated to FlatCatalogs with
 * filtering by node kind.
 */
package link.roadio.cuetree

import java.util.concurrent.ConcurrentHashMap
import link.roadio.cuetree.fbs.Mdia
import link.roadio.cuetree.fbs.MediaId as FbsMediaId

internal class FlatCatalogView(
    private val flat: FlatCatalogs,
    override val generation: Long,
    override val identityScheme: String,
    override val metadataRevision: String?,
    override val nodes: List<Node>,
    override val albums: List<Album>,
    override val artists: List<Artist>,
    override val genres: List<Genre>,
    override val attributeCatalog: List<AttributeRecord>,
) : CatalogView {
    /**
     * This is a getter, so flat.mdia() runs on every access and the table is never held by this
     * class.
     */
    private val mdia: Mdia get() = flat.mdia()
    /**
     * When lo is absent, the id's second part becomes null rather than a default number.
     */
    private fun id(raw: FbsMediaId) = MediaId(raw.hi(), if (raw.hasLo()) raw.lo() else null)
    override fun nodeId(index: Int): MediaId = readNodeId(requireNotNull(mdia.nodes(index)))
    // The kind is stored in the flag bits from bit 13 upwards.
    override fun nodeKind(index: Int): NodeKind = NodeKind.entries[nodeFlags(index) ushr Flags.KIND_SHIFT]
    override fun nodeFlags(index: Int): Int = requireNotNull(mdia.nodes(index)).flags()
    // Bit 0 set marks the node as unavailable.
    override fun nodeAvailable(index: Int): Boolean = (nodeFlags(index) and 1) == 0
    override fun nodeParentId(index: Int): MediaId? = readNodeParent(requireNotNull(mdia.nodes(index)))
    override fun nodeSourceName(index: Int): String = mdia.nodes(index)?.source()?.name() ?: ""
    /**
     * This map is shared by nodeHasAttribute and albumHasAttribute, so each key/value pair is
     * resolved through typed only once per view.
     */
    private val attributeKeys = ConcurrentHashMap<Pair<String, String>, Long?>()
    override fun nodeHasAttribute(index: Int, key: String, value: String): Boolean {
        // typed must return exactly one record for the pair, or single throws. The test then scans
        // the node's attribute ids one by one.
        val expected = attributeKeys.getOrPut(key to value) { typed(mapOf(key to listOf(value))).single().id }
        return with(requireNotNull(mdia.nodes(index))) {
            (0 until attributesLength()).any { attributes(it) == expected }
        }
    }
    override fun albumId(index: Int): Long = requireNotNull(flat.albm().albums(index)).id()
    override fun albumTitle(index: Int): String = requireNotNull(flat.albm().albums(index)?.title())
    /**
     * Albums use the same flag layout as nodes: bit 0 marks unavailable, and bits 13 and up hold
     * the kind.
     */
    override fun albumAvailable(index: Int): Boolean = (requireNotNull(flat.albm().albums(index)).flags() and 1) == 0
    override fun albumKind(index: Int): AlbumKind = AlbumKind.entries[requireNotNull(flat.albm().albums(index)).flags() ushr Flags.KIND_SHIFT]
    override fun albumsForSource(source: Int) =
        requireNotNull(mdia.nodes(source)).let { node ->
            if (node.albumIndicesAsByteBuffer() == null) {
                super.albumsForSource(source)
            } else {
                List(node.albumIndicesLength()) { node.albumIndices(it) }
            }
        }
    override fun albumSources(index: Int): List<Int> {
        val album = requireNotNull(flat.albm().albums(index))
        // This is a live view over the album record, and size and get read the table on each call.
        // The inner index is a position in the sources vector, not the album index.
        return object : AbstractList<Int>() {
            override val size: Int get() = album.sourcesLength()
            override fun get(index: Int): Int = album.sources(index)
        }
    }
    override fun albumHasAttribute(index: Int, key: String, value: String): Boolean {
        val expected = attributeKeys.getOrPut(key to value) { typed(mapOf(key to listOf(value))).single().id }
        return with(requireNotNull(flat.albm().albums(index))) { (0 until attributesLength()).any { attributes(it) == expected } }
    }
    override fun artistId(index: Int): Long = requireNotNull(flat.arts().artists(index)).id()
    override fun artistName(index: Int): String = requireNotNull(flat.arts().artists(index)?.name())
    override fun artistAlbums(index: Int): List<Long> {
        val artist = requireNotNull(flat.arts().artists(index))
        return object : AbstractList<Long>() {
            override val size: Int get() = artist.albumsLength()
            override fun get(index: Int): Long = artist.albums(index)
        }
    }
    override fun genreId(index: Int): Long = requireNotNull(flat.gnrv().genres(index)).id()
    override fun genreName(index: Int): String = requireNotNull(flat.gnrv().genres(index)?.name())
    override fun genreAlbums(index: Int): List<Long> {
        val genre = requireNotNull(flat.gnrv().genres(index))
        return object : AbstractList<Long>() {
            override val size: Int get() = genre.albumsLength()
            override fun get(index: Int): Long = genre.albums(index)
        }
    }
    override fun genreDictionaryId(index: Int): Long? = requireNotNull(flat.gnrv().genres(index)).let { if (it.hasDictionaryId()) it.dictionaryId() else null }
    override fun parentOf(index: Int): Int? {
        val parent = nodeParentId(index) ?: return null
        // A fragment's parent is a source that shares its parent id and is MEDIA or FAILEDL1. The
        // first available one is preferred, then the first of any state. If none exists, the
        // result is null.
        if (nodeKind(index) == NodeKind.FRAGMENT)
            return sources(parent).filter {
                nodeKind(it) == NodeKind.MEDIA || nodeKind(it) == NodeKind.FAILEDL1
            }.let {
                it.firstOrNull(::nodeAvailable) ?: it.firstOrNull()
            }
        // Other nodes narrow the candidates by the parent id's hi part, then need a full id match
        // with DIRECTORY kind.
        return IdOrder.range(nodes.size, { nodeId(it) }, parent.hi)
            .firstOrNull { nodeId(it) == parent && nodeKind(it) == NodeKind.DIRECTORY }
    }
    override fun childrenOf(index: Int) = flat.childrenOf(index)
    override fun sources(id: MediaId) = flat.sources(id)
    override fun baseSources(fragment: Node) =
        requireNotNull(fragment.also { require(it.kind == NodeKind.FRAGMENT) }.parentId).let(::sources).filter { nodes[it].baseIdentity }
    /**
     * An id with no sources is reported as unavailable.
     */
    override fun available(id: MediaId) = sources(id).any { nodes[it].playable }
    override fun attribute(id: Long): AttributeRecord? = flat.attribute(id)?.let { readCatalogAttribute(it) }
}

/*
 * Checks that a set of flat catalog tables and their CatalogView agree, and fails through require
 * on the first mismatch. Each table's ids are checked for order first, then validate(view) runs.
 * After that, each node's album back-references are compared with the view's album sources, and
 * the media-bearing nodes are matched, in order, against the media buckets.
 */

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
        val kind = NodeKind.entries[node.flags() ushr Flags.KIND_SHIFT]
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
