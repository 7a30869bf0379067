/*
 * Precomputes, from one catalog snapshot, the tables the player library reads: which nodes count
 * as media or are playable, each album's and container's book and playability bits, per-artist and
 * per-genre album lists, and which folders hold playable media. Everything is built once during
 * construction. The init block must fill containerFlags before the folder walk, because that walk
 * calls containerPlayable.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.Flags
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.media.MediaId

class CuetreeProfileFacts(
    private val playback: CuetreePlaybackFacts,
    hash: (ByteArray) -> Long,
) {
    val snapshot: CatalogView get() = playback.snapshot
    val albumSources: Array<IntArray> = Array(snapshot.albums.size) { snapshot.albumSources(it).toIntArray() }
    /**
     * Each row is a sorted copy of the same row in albumSources, so the original source order is
     * kept while a sorted form is also available.
     */
    val albumSourceLookup: Array<IntArray> = Array(albumSources.size) { original -> albumSources[original].sortedArray() }

    // Bit 1: a book source, bit 2: a non-book source, bit 4: album available.
    private val albumFlags: ByteArray = ByteArray(snapshot.albums.size)
    val retainedIndices: IntArray = snapshot.nodes.indices.filter(::isMedia).toIntArray()
    val allIds: LinkedHashSet<MediaId> = LinkedHashSet(retainedIndices.map(::id))
    val aliases: Map<MediaId, MediaId> = catalogAliases(snapshot)
    val rootFolders: IntArray = snapshot.childrenOf(-1).filter(snapshot::nodeAvailable).toIntArray()
    val folderPlayable: BooleanArray = BooleanArray(snapshot.nodes.size)
    val albumLabels: Array<String> = Array(snapshot.albums.size) { snapshot.albums[it].playerDisplayTitle() }
    val containers: CuetreeFolderContainers = CuetreeFolderContainers(snapshot, albumSources, hash)

    // Bit 1: a book source, bit 2: a playable source.
    private val containerFlags: ByteArray = ByteArray(containers.records.size)
    val artistAlbums: Array<IntArray> = Array(snapshot.artists.size) {
        snapshot.artistAlbums(it).map(snapshot::albumIndex).filter { index -> index >= 0 }.sorted().toIntArray()
    }
    val genreAlbums: Array<IntArray> = Array(snapshot.genres.size) {
        snapshot.genreAlbums(it).map(snapshot::albumIndex).filter { index -> index >= 0 }.sorted().toIntArray()
    }
    val playableIndices: IntArray

    init {
        // Flags are OR-ed over every source. An available album with one book and one non-book
        // source ends as 1 or 2 or 4 = 7, visible in both views. With no sources only bit 4 can be
        // set, so albumVisible is false for it.
        albumSources.forEachIndexed { album, sources ->
            albumFlags[album] = sources.fold(0) { result, source ->
                result or if (playback.bookAt(source, album)) 1 else 2
            }.or(if (snapshot.albumAvailable(album)) 4 else 0).toByte()
        }
        containers.records.forEachIndexed { container, record ->
            containerFlags[container] = (
                (if (record.sources.any { playback.bookAt(it, record.album) }) 1 else 0) or
                    if (record.sources.any(::playable)) 2 else 0
                ).toByte()
        }
        // distinctBy keeps the first retained index for each MediaId, so nodes sharing an id are
        // listed once.
        playableIndices = retainedIndices
            .filterNot { index -> index in containers.structuredBases || !playable(index) }
            .distinctBy(::id)
            .toIntArray()
        retainedIndices.filter { snapshot.nodeKind(it) == NodeKind.MEDIA && snapshot.nodeAvailable(it) }.forEach { base ->
            val effective = containers.byBase[base]
            // Skipped: structured bases that have no container record, and bases whose containers
            // are all unplayable.
            if ((effective == null && base in containers.structuredBases) || effective?.any(::containerPlayable) == false) return@forEach
            var parent = snapshot.parentOf(base)
            // Climbing stops at the first folder already marked, since its ancestors were marked
            // when it was.
            while (parent != null && !folderPlayable[parent]) {
                folderPlayable[parent] = true
                parent = snapshot.parentOf(parent)
            }
        }
    }

    fun id(index: Int): MediaId {
        val id = snapshot.nodeId(index)
        // A missing lo becomes 0 with the presence flag false, so it stays distinct from a real 0.
        return MediaId(id.hi, id.lo ?: 0L, id.lo != null)
    }

    fun isMedia(index: Int): Boolean = when (snapshot.nodeKind(index)) {
        NodeKind.MEDIA, NodeKind.FRAGMENT -> true
        // A FAILEDL1 node counts only while flag bit 8 is clear.
        NodeKind.FAILEDL1 -> (snapshot.nodeFlags(index) and Flags.IDHI) == 0
        else -> false
    }

    fun automaticAt(index: Int): Boolean = playback.automaticAt(index)
    fun bookAt(index: Int): Boolean = playback.bookAt(index)
    fun bookAt(index: Int, album: Int?): Boolean = if (album == null) bookAt(index) else playback.bookAt(index, album)
    fun containerBook(index: Int): Boolean = (containerFlags[index].toInt() and 1) != 0
    fun containerPlayable(index: Int): Boolean = (containerFlags[index].toInt() and 2) != 0
    fun albumBook(index: Int): Boolean = (albumFlags[index].toInt() and 1) != 0

    fun albumVisible(index: Int, book: Boolean): Boolean {
        val flags = albumFlags[index].toInt()
        return (flags and 4) != 0 && (flags and if (book) 1 else 2) != 0
    }

    /**
     * A fragment is playable only if some source of its parent node is available. requireNotNull
     * throws when a fragment has no parent id.
     */
    fun playable(index: Int): Boolean = snapshot.nodeAvailable(index) && when (snapshot.nodeKind(index)) {
        NodeKind.MEDIA -> true
        NodeKind.FRAGMENT -> snapshot.sources(requireNotNull(snapshot.nodeParentId(index))).any(snapshot::nodeAvailable)
        else -> false
    }
}
