/*
 * Turns catalog snapshot entries into browser rows and lighter row keys for tracks, albums,
 * artists, genres, folders and the album containers found inside folders. Each row function builds
 * its BrowserItem inside cached(...) under a per-kind string key, and describes its children to
 * rows(...) as an index supplier, a key builder and a row builder. A key function and its row
 * function must produce the same id string. Folder listings mix node indices with negative numbers
 * that stand for album containers, and folderChildKey and folderChildRow decode both forms the
 * same way.
 */
@file:JvmName("CuetreeBrowseRowsKt")

package link.roadio.riff.player.library

import java.text.Normalizer

import link.roadio.cuetree.Album
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.ui.browseComparisonName
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.BrowserRowKey
import link.roadio.cuetree.NodeKind

internal fun CuetreeBrowseCatalog.trackKey(
    index: Int,
    folder: Boolean = false,
    base: Int? = null,
    album: Int? = null,
): BrowserRowKey {
    // The title is the first "title" attribute. Without one, a fragment node falls back to its own
    // name and any other node falls back to its source name, or "" when it has no source.
    val node = snapshot.nodes[index]
    val title = node.attributes["title"]?.firstOrNull()
        ?: if (node.kind == NodeKind.FRAGMENT) node.name else node.source?.name ?: ""
    // For example, index 7 with folder = true and base = 3 gives "folder-track-row:7:3", and index
    // 7 with no base gives "track-row:7".
    return BrowserRowKey(
        id = "${if (folder) "folder-track-row" else "track-row"}:$index${base?.let { ":$it" } ?: ""}",
        label = title,
        kind = BrowserKind.TRACK,
        actionTier = !facts.bookAt(index, album),
    )
}

/**
 * The playback row's id is replaced by the trackKey id, so a built row and its key always share
 * one id.
 */
internal fun CuetreeBrowseCatalog.trackRow(
    index: Int,
    folder: Boolean = false,
    base: Int? = null,
    album: Album? = null,
): BrowserItem = playback.track(index, folder, album, base, false).copy(id = trackKey(index, folder, base).id, catalog = this)

/**
 * Converting to unsigned before printing in hex keeps a minus sign out of the id.
 */
internal fun CuetreeBrowseCatalog.albumKey(index: Int): BrowserRowKey = BrowserRowKey(
    id = "album:${with(snapshot) { albumId(index) }.toULong().toString(16)}",
    label = facts.albumLabels[index],
    kind = BrowserKind.ALBUM,
    comparisonName = snapshot.albumTitle(index),
    actionTier = !facts.albumBook(index),
)

/**
 * The audiobook flag and the excluded-group flag are always opposites here, and the child tracks
 * come from the album's source indices.
 */
internal fun CuetreeBrowseCatalog.albumRow(index: Int): BrowserItem = cached("album-row:$index") {
    val album = snapshot.albums[index]
    val book = facts.albumBook(index)
    val key = albumKey(index)
    BrowserItem(
        id = key.id,
        label = album.playerDisplayTitle(),
        kind = BrowserKind.ALBUM,
        icon = "album",
        playable = with(snapshot) { albumAvailable(index) },
        audiobook = book,
        aiReactionEligible = !book,
        albumGroupId = album.id,
        comparisonNameOverride = album.title,
        children = rows(
            "album-tracks:$index",
            { album.sources.toIntArray() },
            { trackKey(it, album = index) },
            { trackRow(it, album = album) },
        ),
        catalog = this,
    )
}

internal fun CuetreeBrowseCatalog.artistKey(index: Int): BrowserRowKey = BrowserRowKey(
    id = "artist:${with(snapshot) { artistId(index) }.toULong().toString(16)}",
    label = snapshot.artistName(index),
    kind = BrowserKind.ARTIST,
)

/**
 * Child albums whose albumIndex is negative are dropped, and so are albums that albumVisible
 * rejects.
 */
internal fun CuetreeBrowseCatalog.artistRow(index: Int): BrowserItem = cached("artist-row:$index") {
    val artist = snapshot.artists[index]
    val key = artistKey(index)
    BrowserItem(
        id = key.id,
        label = artist.name,
        kind = BrowserKind.ARTIST,
        icon = "artist",
        playable = true,
        children = rows(
            "artist-albums:$index",
            { artist.albums.map(::albumIndex).filter { it >= 0 && albumVisible(it) }.toIntArray() },
            ::albumKey,
            ::albumRow,
        ),
        catalog = this,
    )
}

/**
 * The dictionary id lets genres be compared by their normalized name rather than by their label.
 */
internal fun CuetreeBrowseCatalog.genreKey(index: Int): BrowserRowKey = BrowserRowKey(
    id = "genre:${with(snapshot) { genreId(index) }.toULong().toString(16)}",
    label = snapshot.genreName(index),
    kind = BrowserKind.GENRE,
    genreId = snapshot.genreDictionaryId(index),
)

internal fun CuetreeBrowseCatalog.genreRow(index: Int): BrowserItem = cached("genre-row:$index") {
    val genre = snapshot.genres[index]
    val key = genreKey(index)
    BrowserItem(
        id = key.id,
        label = genre.name,
        kind = BrowserKind.GENRE,
        icon = "genre",
        playable = true,
        genreId = genre.ref.dictionaryId,
        children = rows(
            "genre-albums:$index",
            { genre.albums.map(::albumIndex).filter { it >= 0 && albumVisible(it) }.toIntArray() },
            ::albumKey,
            ::albumRow,
        ),
        catalog = this,
    )
}

/**
 * Only the hi half of the node id goes into the id, and folderBook looks up overrides with this
 * same string.
 */
internal fun CuetreeBrowseCatalog.folderKey(index: Int): BrowserRowKey = BrowserRowKey(
    id = "folder:${with(snapshot) { nodeId(index) }.hi.toULong().toString(16)}",
    label = snapshot.nodeSourceName(index),
    kind = BrowserKind.FOLDER,
)

internal fun CuetreeBrowseCatalog.folderRow(index: Int): BrowserItem = cached("folder-row:$index") {
    val key = folderKey(index)
    BrowserItem(
        id = key.id,
        label = key.label,
        kind = BrowserKind.FOLDER,
        playable = folderPlayable(index),
        audiobook = folderBook(index),
        children = rows(
            "folder-children:$index",
            { folderChildren(index) },
            ::folderChildKey,
            ::folderChildRow,
        ),
        catalog = this,
    )
}

/**
 * Gathers the source indices of every container built on a base node. distinct keeps the first
 * occurrence of each index, so the original order is preserved.
 */
internal fun CuetreeBrowseCatalog.fragments(base: Int) = (facts.containers.byBase[base] ?: intArrayOf()).flatMap {
    facts.containers.records[it].sources.asList()
}.distinct()

// Media nodes split into album containers are listed as negative indices (-1 - container).
internal fun CuetreeBrowseCatalog.folderChildren(index: Int, ignoreLeadingArticles: Boolean = false): IntArray = snapshot.childrenOf(index)
    .filter(snapshot::nodeAvailable)
    .flatMap { node ->
        when (snapshot.nodeKind(node)) {
            // A media node split into containers is replaced by one entry per container;
            // containers 0 and 2 become -1 and -3. A structured base with no containers is hidden,
            // and any other media node is listed as itself.
            NodeKind.MEDIA -> facts.containers.byBase[node]?.map { -it - 1 }
                ?: if (node in facts.containers.structuredBases) emptyList() else listOf(node)
            NodeKind.DIRECTORY -> listOf(node)
            else -> emptyList()
        }
    }.toIntArray()

/**
 * Non-track children sort first, because false orders before true. Ties are then broken by the
 * NFKC-folded lowercase label, then by comparisonName, and finally by id, so the order is fully
 * determined.
 */
internal fun CuetreeBrowseCatalog.orderedFolderChildren(index: Int, ignoreLeadingArticles: Boolean): IntArray = folderChildren(index)
    .map { child ->
        val key = folderChildKey(child)
        Triple(
            child,
            key,
            Normalizer.normalize(
                browseComparisonName(key.label, ignoreLeadingArticles && key.kind == BrowserKind.FOLDER),
                Normalizer.Form.NFKC,
            ).lowercase(),
        )
    }
    .sortedWith(
        compareBy<Triple<Int, BrowserRowKey, String>> { it.second.kind == BrowserKind.TRACK }
            .thenBy { it.third }
            .thenBy { it.second.comparisonName }
            .thenBy { it.second.id },
    )
    .map { it.first }
    .toIntArray()

/**
 * Negative indices decode back to container numbers; for example, -3 gives container 2. The label
 * comes from that container's album.
 */
internal fun CuetreeBrowseCatalog.folderChildKey(index: Int): BrowserRowKey = if (index < 0) {
    val container = -index - 1
    BrowserRowKey(
        id = fileId(container),
        label = facts.albumLabels[facts.containers.records[container].album],
        kind = BrowserKind.FOLDER,
        actionTier = !facts.containerBook(container),
    )
} else if (snapshot.nodeKind(index) == NodeKind.DIRECTORY) folderKey(index) else trackKey(index, folder = true, base = index)

/**
 * This uses the same decoding as folderChildKey, so a child's key and its row always describe the
 * same entry.
 */
internal fun CuetreeBrowseCatalog.folderChildRow(index: Int): BrowserItem = if (index < 0) {
    fileRow(-index - 1)
} else if (snapshot.nodeKind(index) == NodeKind.DIRECTORY) folderRow(index) else trackRow(index, folder = true, base = index)

/**
 * The index here is a container number, not a node index. Member tracks are limited to available
 * nodes and carry the container's base and album.
 */
internal fun CuetreeBrowseCatalog.fileRow(index: Int): BrowserItem = cached("file-row:$index") {
    val container = facts.containers.records[index]
    val album = snapshot.albums[container.album]
    BrowserItem(
        id = fileId(index),
        label = facts.albumLabels[container.album],
        kind = BrowserKind.FOLDER,
        playable = facts.containerPlayable(index),
        audiobook = facts.containerBook(index),
        aiReactionEligible = !facts.containerBook(index),
        children = rows(
            "file-members:$index",
            { container.sources.filter { with(snapshot) { nodeAvailable(it) } }.toIntArray() },
            { trackKey(it, folder = true, base = container.base, album = container.album) },
            { trackRow(it, true, container.base, album) },
        ),
        catalog = this,
    )
}

internal fun CuetreeBrowseCatalog.folderPlayable(index: Int) = facts.folderPlayable[index]

/**
 * Walks from the folder up through its parents until parentOf returns null. The nearest folder
 * with a stored override decides the result: BOOK gives true and any other stored value gives
 * false. With no override anywhere on the path, the result is false.
 */
internal fun CuetreeBrowseCatalog.folderBook(index: Int): Boolean {
    var current: Int? = index
    while (current != null) {
        val override = projection.audiobookOverrides["folder:${with(snapshot) { nodeId(current!!) }.hi.toULong().toString(16)}"]
        if (override != null) return override == StoredAudiobookOverride.BOOK
        current = snapshot.parentOf(current)
    }
    return false
}
