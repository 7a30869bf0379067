/*
 * Snapshot holds one immutable catalog generation and answers CatalogView queries by index into
 * its lists. The directory map and the id-sorted media list are built at construction and drive
 * parentOf and sources; the child lists, album memberships and record lookups are built lazily on
 * first use. Fragments find their parent through baseSources, which searches the sources of the
 * fragment's parentId.
 */
package link.roadio.cuetree

public data class Snapshot(
    override val generation: Long,
    override val identityScheme: String,
    override val nodes: List<Node>,
    override val albums: List<Album> = emptyList(),
    override val artists: List<Artist> = emptyList(),
    override val genres: List<Genre> = emptyList(),
    public val diagnostics: List<Diagnostic> = emptyList(),
    override val attributeCatalog: List<AttributeRecord> = emptyList(),
    override val metadataRevision: String? = null,
) : CatalogView {
    /**
     * If two directories share an id, associateBy keeps the later index.
     */
    private val directories: Map<MediaId, Int> = nodes.indices
        .filter { nodes[it].kind == NodeKind.DIRECTORY }
        .associateBy { nodes[it].id }

    /**
     * Sorting by IdOrder lets sources take a contiguous range instead of scanning every node.
     */
    private val media: List<Int> = nodes.indices
        .filter { nodes[it].mediaId != null }
        .sortedWith { a, b -> IdOrder.compare(nodes[a].id, nodes[b].id) }

    public val children: Map<Int, List<Int>> by lazy {
        // Nodes whose parentOf is null are grouped under -1, so roots are found with children[-1].
        nodes.indices.groupBy { parentOf(it) ?: -1 }
    }

    private val memberships by lazy {
        // Using distinct means an album that lists a source twice is recorded only once for it,
        // and each list stays in ascending album order.
        buildMap<Int, MutableList<Int>> {
            albums.forEachIndexed { albumIndex, album ->
                album.sources.distinct().forEach { source ->
                    getOrPut(source) { mutableListOf() }.add(albumIndex)
                }
            }
        }
    }

    private val albumLookup by lazy {
        ScalarRecordIndex(albums.size) { albums[it].id }
    }

    private val artistLookup by lazy {
        ScalarRecordIndex(artists.size) { artists[it].id }
    }

    private val genreLookup by lazy {
        ScalarRecordIndex(genres.size) { genres[it].id }
    }

    private val attributesById by lazy {
        attributeCatalog.associateBy(AttributeRecord::id)
    }

    override fun parentOf(index: Int): Int? {
        val node = nodes[index]
        val parent = node.parentId ?: return null
        // A parentId that matches no directory yields null, which makes the node a root.
        if (node.kind != NodeKind.FRAGMENT) return directories[parent]
        val bases = baseSources(node)
        // With bases [4, 9] where only 9 is available, the result is 9; if neither is available it
        // is 4; with no bases it is null.
        return bases.firstOrNull { nodes[it].life.available } ?: bases.firstOrNull()
    }

    override fun childrenOf(index: Int): List<Int> = children[index].orEmpty()

    override fun sources(id: MediaId): List<Int> =
        IdOrder.range(media.size, { nodes[media[it]].id }, id.hi)
            .map { media[it] }
            .filter { IdOrder.matches(nodes[it].id, nodes[it].flags, id) }

    override fun baseSources(fragment: Node): List<Int> {
        // This throws for a node that is not a fragment, or for a fragment without a parentId.
        require(fragment.kind == NodeKind.FRAGMENT)
        val parent = requireNotNull(fragment.parentId)
        return sources(parent).filter { nodes[it].baseIdentity }
    }

    override fun available(id: MediaId): Boolean =
        sources(id).any { nodes[it].playable }

    override fun albumsForSource(source: Int): List<Int> =
        memberships[source].orEmpty()

    override fun albumIndex(id: Long): Int = albumLookup.find(id)

    override fun artistIndex(id: Long): Int = artistLookup.find(id)

    override fun genreIndex(id: Long): Int = genreLookup.find(id)

    override fun attribute(id: Long): AttributeRecord? = attributesById[id]

    public fun hasSameContentAs(other: Snapshot): Boolean =
        comparableContent() == other.comparableContent()

    /** Copy with generation, diagnostics and life change times cleared, for content comparison. */
    private fun comparableContent(): Snapshot = copy(
        generation = 0,
        nodes = nodes.map { it.copy(life = it.life.copy(generation = 0)) },
        albums = albums.map { it.copy(life = it.life.copy(generation = 0)) },
        artists = artists.map { it.copy(life = it.life.copy(generation = 0)) },
        genres = genres.map { it.copy(life = it.life.copy(generation = 0)) },
        diagnostics = emptyList(),
        attributeCatalog = attributeCatalog.map { it.copy(life = it.life.copy(generation = 0)) },
    )

    public companion object {
        public fun empty(scheme: String): Snapshot = Snapshot(0, scheme, emptyList())
    }
}
