/*
 * Adapts a cuetree catalog snapshot into the browser catalog. At construction it fixes the visible
 * album, artist, genre and root-folder index lists, and it lazily builds a root whose category
 * children are row lists. Row ids have the form "kind:payload", and find and preferredBinding
 * parse them back to node indices. Three caches live on the instance: an LRU of occurrence lists,
 * an LRU of single rows and an unbounded map of whole collections, so every row list is built once
 * per catalog. Visibility comes from the playback facts and from whether the content mode is
 * audiobook.
 */
package link.roadio.riff.player.library

import java.util.concurrent.ConcurrentHashMap
import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.Flags
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.ui.BrowserCatalog
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserMembership
import link.roadio.riff.ui.BrowserRowKey
import link.roadio.riff.ui.BrowserRows
import link.roadio.riff.ui.BrowserTrackFact
import link.roadio.riff.ui.trackReactionKey

/** Bound of the LRU cache of single rows (album, artist, genre, folder and file rows). */
private const val ROW_CACHE_LIMIT = 512

class CuetreeBrowseCatalog(
    val snapshot: CatalogView,
    val projection: PlayerLibraryProjection,
    val excluded: Set<Long>,
    val playback: CuetreeTrackCatalog,
    private val hash: (ByteArray) -> Long,
) : BrowserCatalog {
    val facts: CuetreeProfileFacts get() = playback.facts
    val retainedIndices: IntArray get() = facts.retainedIndices
    val playableIndices: IntArray get() = facts.playableIndices
    val allIds: LinkedHashSet<MediaId> get() = facts.allIds
    val aliases: Map<MediaId, MediaId> get() = facts.aliases
    /**
     * Computed once at construction. albumVisible reads facts and bookMode through getters, so it
     * is valid even this early in initialization.
     */
    val albumIndices = snapshot.albums.indices.filter(::albumVisible).toIntArray()
    /**
     * An artist is kept only if at least one of its albums is visible.
     */
    val artistIndices = snapshot.artists.indices.filter { index ->
        facts.artistAlbums[index].any(::albumVisible)
    }.toIntArray()
    /**
     * A genre is dropped if its dictionary id is in excluded, or if none of its albums is visible.
     */
    val genreIndices = snapshot.genres.indices.filter { index ->
        snapshot.genreDictionaryId(index) !in excluded && facts.genreAlbums[index].any(::albumVisible)
    }.toIntArray()
    val rootFolderIndices = facts.rootFolders

    private val bookMode: Boolean get() = projection.contentMode == StoredContentMode.AUDIOBOOK

    /**
     * Built on first access. Each category's children come through rows(), so they are cached in
     * collections and shared with later calls.
     */
    val root: BrowserItem by lazy {
        CuetreeBrowserTree.emptyRoot(projection.contentMode).let { root ->
            root.copy(children = root.children.map { category(it) }, catalog = this)
        }
    }

    /**
     * The third constructor argument (true) makes this map access-ordered, so removeEldestEntry
     * evicts the least recently used list once a 13th key is inserted.
     */
    private val occurrenceCache =
        object : LinkedHashMap<Pair<String, Boolean>, List<CatalogOccurrence>>(16, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Pair<String, Boolean>, List<CatalogOccurrence>>?,
            ): Boolean = size > 12
        }

    /**
     * The lock covers the computation as well, because an access-ordered get reorders the map.
     * Callers asking for other keys wait while a list is being built.
     */
    fun orderedOccurrences(context: String, playableOnly: Boolean): List<CatalogOccurrence> =
        synchronized(occurrenceCache) {
            occurrenceCache[context to playableOnly] ?:
                occurrences(context, playableOnly).also {
                    occurrenceCache[context to playableOnly] = it
                }
        }

    /**
     * The occurrence at ordinal is trusted only if its node has the given media id; otherwise the
     * first occurrence with that id is used. For example, ordinal 3 pointing at a different track
     * falls back to the scan. The result is (node index, base), or null if the media id is absent.
     */
    fun contextOccurrence(context: String, ordinal: Int, media: MediaId): Pair<Int, Int?>? {
        val ordered = orderedOccurrences(context, true)
        val exact = ordered.getOrNull(ordinal)?.takeIf { id(it.index) == media }
            ?: ordered.firstOrNull { id(it.index) == media }
        return exact?.let { it.index to it.base }
    }

    fun id(index: Int): MediaId {
        val raw = snapshot.nodeId(index)
        // A missing low part becomes 0 with the present flag false, so it stays distinct from an
        // explicit low of 0.
        return MediaId(raw.hi, raw.lo ?: 0L, raw.lo != null)
    }

    // Failed level-1 nodes count as media unless flag bit 8 is set.
    fun isMedia(index: Int): Boolean = when (snapshot.nodeKind(index)) {
        NodeKind.MEDIA, NodeKind.FRAGMENT -> true
        NodeKind.FAILEDL1 -> (snapshot.nodeFlags(index) and Flags.IDHI) == 0
        else -> false
    }

    /**
     * Unavailable nodes are never playable. A fragment also needs at least one available source
     * for its parent id, and requireNotNull throws if a fragment has no parent.
     */
    fun playable(index: Int): Boolean {
        if (!snapshot.nodeAvailable(index)) return false
        return when (snapshot.nodeKind(index)) {
            NodeKind.MEDIA -> true
            NodeKind.FRAGMENT -> snapshot.sources(requireNotNull(snapshot.nodeParentId(index))).any {
                snapshot.nodeAvailable(it)
            }
            else -> false
        }
    }

    fun albumIndex(id: Long): Int = snapshot.albumIndex(id)
    /**
     * A negative index from albumIndex means the id is unknown, which counts as not visible.
     */
    fun albumIdVisible(id: Long): Boolean = albumIndex(id).let { it >= 0 && albumVisible(it) }
    fun albumVisible(index: Int): Boolean = facts.albumVisible(index, bookMode)

    private val rowCache =
        object : LinkedHashMap<String, BrowserItem>(128, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, BrowserItem>?,
            ): Boolean = size > ROW_CACHE_LIMIT
        }

    /**
     * Locks on this catalog instance, and create runs while the lock is held.
     */
    @Synchronized
    fun cached(key: String, create: () -> BrowserItem): BrowserItem =
        rowCache[key] ?: create().also { rowCache[key] = it }

    /**
     * Unbounded and never cleared, keyed by collection name. On a ConcurrentMap, getOrPut may run
     * the builder twice under a race, but only the first stored list is kept.
     */
    private val collections = ConcurrentHashMap<String, List<BrowserItem>>()

    fun rows(
        key: String,
        indices: () -> IntArray,
        metadata: (Int) -> BrowserRowKey,
        row: (Int) -> BrowserItem,
    ): List<BrowserItem> = collections.getOrPut(key) { rowsList(indices, metadata, row) }

    private fun category(item: BrowserItem): BrowserItem {
        val children =
            when (item.id) {
                "category:playlists" -> emptyList()
                "category:artists" -> rows("artists", { artistIndices }, { artistKey(it) }, { artistRow(it) })
                "category:folders" -> rows("folders", { rootFolderIndices }, { folderKey(it) }, { folderRow(it) })
                "category:albums" -> rows("albums", { albumIndices }, { albumKey(it) }, { albumRow(it) })
                "category:genres" -> rows("genres", { genreIndices }, { genreKey(it) }, { genreRow(it) })
                else -> emptyList()
            }
        val enabled =
            when (item.id) {
                "category:playlists" -> false
                "category:artists" -> snapshot.artists.isNotEmpty()
                "category:albums" -> snapshot.albums.isNotEmpty()
                "category:genres" -> snapshot.genres.isNotEmpty()
                else -> item.enabled
            }
        return item.copy(children = children, enabled = enabled, catalog = this)
    }

    override fun find(id: String): BrowserItem? {
        if (id == "root") return root
        if (id.startsWith("category:")) return root.children.firstOrNull { it.id == id }
        val kind = id.substringBefore(':')
        // The payload is parsed as unsigned hex and then reinterpreted as signed, so
        // "ffffffffffffffff" gives -1. Albums must also be visible to be found, whereas artists
        // and genres only need to exist.
        val hash = id.substringAfter(':').toULongOrNull(16)?.toLong()
        return when (kind) {
            "artist" -> if (hash == null) null else snapshot.artistIndex(hash).takeIf { it >= 0 }?.let { artistRow(it) }
            "album" -> if (hash == null) null else albumIndex(hash).takeIf { it >= 0 && albumVisible(it) }?.let { albumRow(it) }
            "genre" -> if (hash == null) null else snapshot.genreIndex(hash).takeIf { it >= 0 }?.let { genreRow(it) }
            "folder" -> hash?.let(::folderIndex)?.let { folderRow(it) }
            "media-container" -> fileIndex(id)?.let { fileRow(it) }
            "track" -> parseMediaId(id.substringAfter(':'))?.let(::track)
            "folder-track-row", "track-row" -> {
                // "track-row:42:3" gives node 42 with base 3. "track-row:42" gives base
                // null, because the base is read only when a second colon exists. If the node
                // part is not a valid node index, the whole payload is tried as a media id
                // instead.
                val node = id.substringAfter(':').substringBefore(':').toIntOrNull()
                node?.takeIf { it in snapshot.nodes.indices }?.let { index ->
                    trackRow(index, kind == "folder-track-row", id.substringAfterLast(':').toIntOrNull().takeIf { id.substringAfter(':').contains(':') })
                } ?: parseMediaId(id.substringAfter(':'))?.let(::track)
            }
            else -> null
        }
    }

    override fun preferredBinding(rowId: String): Long? {
        val parts = rowId.split(':')
        if (parts.first() !in setOf("track-row", "folder-track-row")) return null
        val node = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it in snapshot.nodes.indices } ?: return null
        val base = parts.getOrNull(2)?.toIntOrNull()
        // With no base, the node's first binding is used. A null anywhere along the chain
        // yields null.
        val binding = if (base != null) playback.binding(node, base) else playback.bindings(node).firstOrNull()
        return binding?.source?.bindingId
    }

    fun fileId(index: Int): String = facts.containers.key(index)
    fun fileIndex(context: String): Int? =
        context.substringAfter(':').toULongOrNull(16)?.toLong()?.let(facts.containers::find)
    override fun available(mediaId: MediaId): Boolean =
        snapshot.sources(link.roadio.cuetree.MediaId(mediaId.high, mediaId.low.takeIf { mediaId.lowPresent })).any(::playable)
    override fun track(mediaId: MediaId): BrowserItem? = trackIndex(mediaId)?.let { trackRow(it) }
    override fun trackKey(mediaId: MediaId): BrowserRowKey? = trackIndex(mediaId)?.let { trackKey(it) }
    val retainedTracks: List<BrowserItem>
        get() = rows("retained", { retainedIndices }, { trackKey(it) }, { trackRow(it) })
    val tracks: List<BrowserItem>
        get() = rows("tracks", { playableIndices }, { trackKey(it) }, { trackRow(it) })
    fun bookIds(automatic: Boolean): Set<MediaId> = bookIdSet(automatic)
    override fun tracks(contextKey: String, playableOnly: Boolean, ignoreLeadingArticles: Boolean): List<BrowserItem> =
        contextTracks(contextKey, playableOnly, ignoreLeadingArticles)
    override fun mediaIds(contextKey: String): Set<MediaId> =
        contextMediaIds(contextKey)
    override fun entities(categoryId: String): List<BrowserMembership> =
        contextEntities(categoryId)
    override fun directoryPaths(): Map<MediaId, List<List<String>>> =
        catalogDirectoryPaths()

    /**
     * Among the source nodes that count as media, a playable one is preferred; otherwise the first
     * media node is used, and null is returned if there are none.
     */
    private fun trackIndex(mediaId: MediaId): Int? =
        snapshot.sources(link.roadio.cuetree.MediaId(mediaId.high, mediaId.low.takeIf { mediaId.lowPresent }))
            .filter(::isMedia).let { media -> media.firstOrNull(::playable) ?: media.firstOrNull() }

    // Nodes are ordered by high id: binary-search the first node with this high id, then scan for its directory.
    fun folderIndex(high: Long): Int? {
        // This is a lower-bound search. For high ids [1,3,3,5] and high 3, index ends at 1, then
        // nodes 1 and 2 are scanned for a directory. ushr keeps the midpoint correct even if index
        // plus end overflows.
        var index = 0
        var end = snapshot.nodes.size
        while (index < end) {
            val middle = (index + end) ushr 1
            if (snapshot.nodeId(middle).hi < high) index = middle + 1 else end = middle
        }
        while (index < snapshot.nodes.size && snapshot.nodeId(index).hi == high) {
            if (snapshot.nodeKind(index) == NodeKind.DIRECTORY) return index
            index++
        }
        return null
    }

    /**
     * A live view over playableIndices: each get builds a fresh fact, always marked true, with the
     * reaction looked up at that moment.
     */
    override fun trackFacts(): List<BrowserTrackFact> = object : AbstractList<BrowserTrackFact>() {
        override val size: Int get() = playableIndices.size
        override fun get(index: Int): BrowserTrackFact =
            id(playableIndices[index]).let { id ->
                BrowserTrackFact(id, true, trackReactionKey(playback.reaction(id)))
            }
    }
}

/** A lazy row list: indexes are read once on first use, keys and rows are built per position. */
private fun rowsList(
    indices: () -> IntArray,
    metadata: (Int) -> BrowserRowKey,
    row: (Int) -> BrowserItem,
): List<BrowserItem> = object : BrowserRows() {
    private val values by lazy(indices)
    override val size: Int get() = values.size
    override fun key(index: Int): BrowserRowKey = metadata(values[index])
    override fun get(index: Int): BrowserItem = row(values[index])
}
