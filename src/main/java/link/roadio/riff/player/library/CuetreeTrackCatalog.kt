/*
 * Turns media ids from a cuetree catalog snapshot into browser items and playback catalog tracks.
 * It decides which source node and base binding stand for a track in a given playback context.
 * lookup memoizes lookupUncached, which gathers the snapshot sources for an id and their distinct
 * bindings. It then chooses an occurrence from the context key prefix and builds the item through
 * track. Every resolved binding records its chapters into a map that resolvedChapters exposes, and
 * both caches are locked on the map itself. forMode returns a lazily built twin for the other
 * content mode that shares the snapshot, facts and exclusions.
 */
package link.roadio.riff.player.library

import kotlin.collections.AbstractMap
import link.roadio.cuetree.Album
import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.Flags
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.trackReactionKey
import link.roadio.riff.ui.TocChapter
import link.roadio.riff.userstate.ContentIds

class CuetreeTrackCatalog(
    private val snapshot: CatalogView,
    override val projection: PlayerLibraryProjection,
    private val hash: (ByteArray) -> Long = ::nativeXxh3,
    private val shared: CuetreePlaybackFacts = CuetreePlaybackFacts(snapshot, projection.audiobookOverrides, hash),
    private val excluded: Set<Long> = emptySet(),
) : PlayerPlaybackCatalog {
    private val nodes = snapshot.nodes
    private val bindings = CuetreePlaybackBindings(snapshot, hash)
    private val contentIds = ContentIds(hash)

    val browser: CuetreeBrowseCatalog by lazy {
        CuetreeBrowseCatalog(snapshot, projection, excluded, this, hash)
    }

    override val generation: Long
        get() = snapshot.generation

    val facts: CuetreeProfileFacts
        get() = shared.browser

    /**
     * MUSIC maps to AUDIOBOOK and every other mode maps to MUSIC. The twin reuses `shared`, so the
     * playback facts are not rebuilt for the second mode.
     */
    private val alternate: CuetreeTrackCatalog by lazy {
        val mode = if (projection.contentMode == StoredContentMode.MUSIC) {
            StoredContentMode.AUDIOBOOK
        } else {
            StoredContentMode.MUSIC
        }
        CuetreeTrackCatalog(snapshot, projection.copy(contentMode = mode), hash, shared, excluded)
    }

    // Memoized lookups keyed by media id, context key and ordinal.
    private val lookupCache = object : LinkedHashMap<Triple<MediaId, String?, Int>, PlaybackCatalogTrack>() {}

    // Chapters of every binding resolved so far, keyed by binding id.
    private val knownChapters = object : LinkedHashMap<Long, List<TocChapter>>() {}

    /**
     * get and entries both lock knownChapters. entries hands out a copy, so iterating it cannot
     * race with binding() writing new chapters.
     */
    val resolvedChapters: Map<Long, List<TocChapter>> = object : AbstractMap<Long, List<TocChapter>>() {
        override operator fun get(key: Long): List<TocChapter>? = synchronized(knownChapters) {
            knownChapters[key]
        }

        override val entries: Set<Map.Entry<Long, List<TocChapter>>>
            get() = synchronized(knownChapters) { knownChapters.toMap().entries }
    }

    fun forMode(mode: StoredContentMode): CuetreeTrackCatalog =
        if (projection.contentMode == mode) this else alternate

    fun albumFor(index: Int) = shared.albumAt(index)?.let(snapshot.albums::get)
    /**
     * Each successful resolution stores its chapters under the binding id, and a later resolution
     * of the same id replaces them.
     */
    fun binding(index: Int, base: Int) = bindings.binding(index, base)?.also {
        synchronized(knownChapters) { knownChapters[it.source.bindingId] = it.chapters }
    }
    /**
     * A FRAGMENT node is bound against each of its base sources, while any other node is bound
     * against itself. Bases that yield no binding are dropped, so the list can be empty.
     */
    fun bindings(index: Int): List<CatalogPlaybackBinding> {
        val node = nodes[index]
        return (if (node.kind == link.roadio.cuetree.NodeKind.FRAGMENT) {
            snapshot.baseSources(node).asSequence()
        } else {
            sequenceOf(index)
        }).mapNotNull { binding(index, it) }.toList()
    }
    /**
     * A null lo becomes low 0 with lowPresent false, so "no low part" stays distinct from a real
     * zero.
     */
    fun id(index: Int) = snapshot.nodeId(index).let { MediaId(it.hi, it.lo ?: 0L, it.lo != null) }

    /**
     * The low part is passed back only when present. MEDIA and FRAGMENT nodes are kept, FAILEDL1
     * nodes only when flag bit 0x08 is clear, and every other kind is dropped.
     */
    private fun sources(mediaId: MediaId) = snapshot.sources(
        link.roadio.cuetree.MediaId(mediaId.high, mediaId.low.takeIf { mediaId.lowPresent }),
    ).filter {
        when (snapshot.nodeKind(it)) {
            link.roadio.cuetree.NodeKind.MEDIA, link.roadio.cuetree.NodeKind.FRAGMENT -> true
            link.roadio.cuetree.NodeKind.FAILEDL1 -> snapshot.nodeFlags(it) and Flags.IDHI == 0
            else -> false
        }
    }
    /**
     * Prefers the first available candidate and falls back to the first candidate even if it is
     * unavailable. Returns null only when there are no sources.
     */
    private fun representative(mediaId: MediaId) =
        sources(mediaId).let { candidates ->
            candidates.firstOrNull { snapshot.nodeAvailable(it) } ?: candidates.firstOrNull()
        }

    /**
     * Is false when the id has no representative source.
     */
    fun automatic(mediaId: MediaId) = representative(mediaId)?.let(shared::automaticAt) == true

    /**
     * The key comes from the first source's own id rather than the requested one. If any candidate
     * has flag bit 0x04 set, the low part is dropped: a first source with hi 5 and lo 9 gives
     * MediaId(5, 0, false). With no sources the input id is returned unchanged.
     */
    fun reaction(mediaId: MediaId): MediaId {
        val candidates = sources(mediaId)
        val result = candidates.firstOrNull()?.let(::id) ?: mediaId
        if (candidates.isEmpty()) return result
        return if (
            candidates.any { snapshot.nodeFlags(it) and Flags.SHRT != 0 }
        ) MediaId(result.high, 0L, false) else result
    }

    fun book(mediaId: MediaId): Boolean =
        representative(mediaId)?.let { shared.bookAt(it) } == true

    /**
     * When resolveBinding is set, baseOverride is tried first and then the first binding of the
     * node. Availability and playability then simply mean that a binding was found. Without it
     * they come from node.playable and, for fragments, from whether any base source is available.
     */
    fun track(
        index: Int,
        folder: Boolean = false,
        albumContext: Album? = null,
        baseOverride: Int? = null,
        resolveBinding: Boolean = true,
    ): BrowserItem {
        val node = nodes[index]
        val mediaId = id(index)
        val binding = if (resolveBinding) {
            baseOverride?.let { binding(index, it)?.source }
                ?: bindings(index).firstOrNull()?.source
        } else {
            null
        }
        val available = node.playable &&
            (node.kind != link.roadio.cuetree.NodeKind.FRAGMENT ||
                snapshot.baseSources(node).any(snapshot::nodeAvailable))
        val album = albumContext ?: albumFor(index)
        // A negative albumIndex means the album is not in the snapshot and becomes null.
        val albumIndex = album?.let { snapshot.albumIndex(it.id).takeIf { value -> value >= 0 } }
        val book = shared.bookAt(index, albumIndex)
        val fragment = node.kind == link.roadio.cuetree.NodeKind.FRAGMENT
        // The key ends with the node index, so two nodes with identical attributes still get
        // distinct keys. Sorting the attributes keeps the key stable whatever their order.
        return BrowserItem(
            id = (if (folder) "folder-track:" else "track:") +
                "${mediaId.hex()}:${node.parentId}:${node.source?.name}:${node.span}:" +
                "${node.attributes.toSortedMap()}:$index",
            label = node.attributes["title"]?.firstOrNull()
                ?: if (fragment) node.name else node.source?.name.orEmpty(),
            kind = BrowserKind.TRACK,
            enabled = if (resolveBinding) binding != null else available,
            playable = if (resolveBinding) binding != null else available,
            mediaId = mediaId,
            artist = (node.attributes["artist"] ?: emptyList()).joinToString(", "),
            album = album?.playerDisplayTitle()
                ?: node.attributes["album"]?.firstOrNull().orEmpty(),
            sourceFileName = binding?.segments?.lastOrNull()?.displayName
                ?: baseOverride?.let(snapshot::nodeSourceName)
                ?: node.source?.name.orEmpty(),
            fragment = fragment,
            discNumber = node.attributes["discNumber"]?.firstOrNull()?.toLongOrNull(),
            trackNumber = node.attributes["trackNumber"]?.firstOrNull()?.toLongOrNull(),
            reactionKey = trackReactionKey(reaction(mediaId)),
            sourceBindingId = binding?.bindingId,
            playbackSource = binding,
            audiobook = book,
            automaticAudiobook = shared.automaticAt(index, albumIndex),
            aiReactionEligible = !book,
            albumGroupId = album?.id,
        )
    }

    /**
     * The whole uncached computation runs under the lock, so concurrent lookups run one at a time.
     * Entries are never evicted.
     */
    override fun lookup(
        mediaId: MediaId,
        contextKey: String?,
        ordinal: Int,
    ): PlaybackCatalogTrack = synchronized(lookupCache) {
        lookupCache.getOrPut(Triple(mediaId, contextKey, ordinal)) {
            lookupUncached(mediaId, contextKey, ordinal)
        }
    }

    /**
     * In container mode only fragment sources can match, through an album of the source whose
     * folder album id equals key. Otherwise each base's ancestors are compared by the high part of
     * their node id. The first hit wins, in member order and then base order.
     */
    private fun folderReference(members: List<Int>, key: Long, container: Boolean): CatalogOccurrence? {
        for (source in members) {
            val fragment = snapshot.nodeKind(source) == NodeKind.FRAGMENT
            val bases = if (fragment) snapshot.baseSources(nodes[source]) else listOf(source)
            for (base in bases) {
                if (container) {
                    if (fragment) {
                        val albumIndex = snapshot.albumsForSource(source).firstOrNull { candidate ->
                            contentIds.folderAlbumId(snapshot, base, candidate) == key
                        }
                        if (albumIndex != null) {
                            return CatalogOccurrence(source, base, albumIndex, true)
                        }
                    }
                    continue
                }
                // Walk the ancestors of the base node looking for the folder.
                var ancestor = snapshot.parentOf(base)
                while (ancestor != null) {
                    if (snapshot.nodeId(ancestor).hi == key) {
                        return CatalogOccurrence(source, base, null, true)
                    }
                    ancestor = snapshot.parentOf(ancestor)
                }
            }
        }
        return null
    }

    private fun lookupUncached(
        mediaId: MediaId,
        contextKey: String?,
        ordinal: Int,
    ): PlaybackCatalogTrack {
        val matchedSources = sources(mediaId)
        // Several sources can share base nodes, so duplicate binding ids are removed.
        val bindingRefs = matchedSources.flatMap { bindings(it) }.distinctBy { it.source.bindingId }
        // The context key is split as prefix and hex key: "album:ff" gives "album" and 255. A key
        // without ':' uses the whole string for both parts. Hex beyond the Long range wraps, so
        // "ffffffffffffffff" becomes -1.
        val prefix = contextKey?.substringBefore(':')
        val key = contextKey?.substringAfter(':')?.toULongOrNull(16)?.toLong()
        val occurrence = when {
            // The album's source at the given ordinal is preferred if it is one of the matched
            // sources. Otherwise the first matched source that belongs to the album is used.
            prefix == "album" && key != null -> {
                val albumIndex = snapshot.albumIndex(key)
                albumIndex.takeIf { it >= 0 }?.let {
                    val preferred = snapshot.albumSources(it)
                        .getOrNull(ordinal)
                        ?.takeIf(matchedSources::contains)
                    val source = preferred ?: matchedSources.firstOrNull { candidate ->
                        it in snapshot.albumsForSource(candidate)
                    }
                    source?.let { found -> CatalogOccurrence(found, null, albumIndex, false) }
                }
            }
            (prefix == "folder" || prefix == "media-container") && key != null ->
                folderReference(matchedSources, key, prefix == "media-container")
            // Browse contexts are consulted only when there is more than one binding, since a
            // single binding leaves nothing to choose.
            contextKey != null &&
                (prefix == "artist" || prefix == "genre" || prefix == "category") &&
                bindingRefs.size > 1 -> {
                val selected = browser.contextOccurrence(contextKey, ordinal, mediaId)
                selected?.let { (source, base) ->
                    CatalogOccurrence(source, base, null, false)
                }
            }
            else -> null
        }
        // With no occurrence, the first matched source that has any binding is used.
        val index = occurrence?.index ?: matchedSources.firstOrNull { bindings(it).isNotEmpty() }
        val item = index?.let {
            track(
                index = it,
                albumContext = occurrence?.album?.let(snapshot.albums::get),
                baseOverride = occurrence?.base,
            )
        }
        val refs = bindingRefs.map(CatalogPlaybackBinding::source)
        val chapters = bindingRefs.associate { it.source.bindingId to it.chapters }
        // A binding id is reported as selected only when a context occurrence chose it, not when
        // the default pick was used.
        val selectedSource = if (occurrence == null) {
            null
        } else {
            item?.sourceBindingId
        }
        return PlaybackCatalogTrack(
            row = item,
            sources = refs,
            chapters = chapters,
            contextBindingId = selectedSource,
        )
    }
}
