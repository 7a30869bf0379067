/*
 * Groups each album's fragment sources by the media or failed-load sibling sources under the same
 * parent, giving one container record per base and album pair. Records get hashed ids and are
 * deduplicated and sorted by id. Lookups by id use binary search, and lookups by base go through
 * an index map.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.MediaId
import link.roadio.cuetree.NodeKind
import link.roadio.riff.userstate.ContentIds

/**
 * The id mixes the base's parent high id (null when there is no parent), the base's source name
 * and the album id, so equal inputs always give an equal id.
 */
fun ContentIds.folderAlbumId(snapshot: CatalogView, base: Int, album: Int): Long =
    id("folder-album") {
        nullable(snapshot.nodeParentId(base)?.hi)
        text(snapshot.nodeSourceName(base))
        long(snapshot.albumId(album))
    }

class CuetreeFolderContainers(
    snapshot: CatalogView,
    albums: Array<IntArray>,
    hash: (ByteArray) -> Long,
) {
    val records: List<FolderAlbumContainer>
    val byBase: Map<Int, IntArray>
    val structuredBases: Set<Int>
    init {
        val structured = linkedSetOf<Int>()
        val bases = mutableMapOf<MediaId, List<Int>>()
        // Media and failed sources under the fragment's parent, cached per parent.
        fun baseSources(node: Int): List<Int> {
            // A fragment without a parent throws here. Results are cached per parent, so siblings
            // shared by many fragments are filtered only once.
            val parent = requireNotNull(snapshot.nodeParentId(node))
            return bases.getOrPut(parent) { snapshot.sources(parent).filter { snapshot.nodeKind(it) == NodeKind.MEDIA || snapshot.nodeKind(it) == NodeKind.FAILEDL1 } }
        }
        snapshot.nodes.indices.filter { snapshot.nodeKind(it) == NodeKind.FRAGMENT }
            .forEach { structured += baseSources(it) }
        val grouped = mutableMapOf<Pair<Int, Int>, MutableList<Int>>()
        // A fragment whose parent holds two base sources is added to both groups, for example
        // under keys (b1, a) and (b2, a).
        albums.forEachIndexed { album, sources ->
            sources.filter { snapshot.nodeKind(it) == NodeKind.FRAGMENT }.forEach { entry ->
                baseSources(entry).forEach { base ->
                    grouped.getOrPut(base to album) { mutableListOf() }.add(entry)
                }
            }
        }
        val ids = ContentIds(hash)
        // When two keys hash to one id, associateBy keeps the last record. Sorting by id is what
        // lets find binary-search.
        val records = grouped.map { (key, entries) ->
            FolderAlbumContainer(ids.folderAlbumId(snapshot, key.first, key.second), key.first, key.second, entries.toIntArray())
        }.associateBy { it.id }.values.sortedBy(FolderAlbumContainer::id)
        this.records = records
        // Maps each base to the indices of its records in the sorted list.
        byBase = records.indices.groupBy { records[it].base }.mapValues { it.value.toIntArray() }
        structuredBases = structured
    }
    fun find(id: Long): Int? {
        val index = records.binarySearch { it.id.compareTo(id) }
        return index.takeIf { it >= 0 }
    }

    /**
     * The id is printed as unsigned hex, so a negative Long gets no minus sign.
     */
    fun key(index: Int): String = "media-container:${records[index].id.toULong().toString(16)}"
}
