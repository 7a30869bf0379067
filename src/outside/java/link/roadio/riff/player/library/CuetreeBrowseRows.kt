/*
 * Builds the library browser's rows and their row keys from a CuetreeBrowseCatalog snapshot:
 * tracks, albums, artists, genres, folders and container files. Each row builder has a matching
 * key builder, and the row takes its id from that key, so a lightweight key and a full row for the
 * same item always agree. Rows are memoized through cached under a per-index scope string. Child
 * lists are built through rows from index, key and row lambdas. Folder listings mix node indexes
 * with containers encoded as negative numbers, and folderChildKey and folderChildRow decode them
 * the same way.
 */
package link.roadio.riff.player.library

import java.text.Normalizer
import link.roadio.cuetree.Album
import link.roadio.cuetree.NodeKind
import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.BrowserRowKey
import link.roadio.riff.ui.browseComparisonName

/**
 * The id joins a prefix, the index and an optional base. For example, folder=true, index 7 and
 * base 3 give "folder-track-row:7:3", while the defaults give "track-row:7". The label is the
 * first title attribute if there is one; otherwise it is the node name for fragments, or the
 * source name (empty if absent). trackBook is the inverse of facts.bookAt.
 */
internal fun CuetreeBrowseCatalog.trackKey(index: Int, folder: Boolean = false, base: Int? = null) = BrowserRowKey(
    "${if (folder) "folder-track-row" else "track-row"}:$index${base?.let { ":$it" }.orEmpty()}",
    snapshot.nodes[index].attributes["title"]?.firstOrNull()
        ?: if (snapshot.nodes[index].kind == NodeKind.FRAGMENT) snapshot.nodes[index].name else snapshot.nodes[index].source?.name.orEmpty(),
    BrowserKind.TRACK,
    trackBook = !facts.bookAt(index),
)

internal fun CuetreeBrowseCatalog.trackRow(
    index: Int,
    folder: Boolean = false,
    base: Int? = null,
    album: Album? = null,
) = playback.track(index, folder, album, base, false).copy(id = trackKey(index, folder, base).id, cachedChildRows = this)

internal fun CuetreeBrowseCatalog.albumKey(index: Int) = BrowserRowKey(
    "album:${snapshot.albumId(index).toULong().toString(16)}",
    facts.albumLabels[index],
    BrowserKind.ALBUM,
    snapshot.albumTitle(index),
    trackBook = !facts.albumBook(index),
)

internal fun CuetreeBrowseCatalog.albumRow(index: Int) = cached("album-row:$index") {
    val album = snapshot.albums[index]
    // The same flag sets representativeBookmark and, inverted, bookMixed.
    val book = facts.albumBook(index)
    BrowserItem(
        id = albumKey(index).id,
        label = album.playerDisplayTitle(),
        kind = BrowserKind.ALBUM,
        painterKey = "album",
        playable = snapshot.albumAvailable(index),
        representativeBookmark = book,
        bookMixed = !book,
        folderId = album.id,
        coverage = album.title,
        childRows = rows(
            scope = "album-tracks:$index",
            indexes = { album.sources.toIntArray() },
            key = { trackKey(it) },
            row = { trackRow(it, album = album) },
        ),
        cachedChildRows = this,
    )
}

internal fun CuetreeBrowseCatalog.artistKey(index: Int) = BrowserRowKey(
    "artist:${snapshot.artistId(index).toULong().toString(16)}",
    snapshot.artistName(index),
    BrowserKind.ARTIST,
)

internal fun CuetreeBrowseCatalog.artistRow(index: Int) = cached("artist-row:$index") {
    val artist = snapshot.artists[index]
    BrowserItem(
        id = artistKey(index).id,
        label = artist.name,
        kind = BrowserKind.ARTIST,
        painterKey = "artist",
        playable = true,
        childRows = rows(
            scope = "artist-albums:$index",
            indexes = { artist.albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }.toIntArray() },
            key = { albumKey(it) },
            row = { albumRow(it) },
        ),
        cachedChildRows = this,
    )
}

internal fun CuetreeBrowseCatalog.genreKey(index: Int) = BrowserRowKey(
    "genre:${snapshot.genreId(index).toULong().toString(16)}",
    snapshot.genreName(index),
    BrowserKind.GENRE,
    nameDictionaryId = snapshot.genreDictionaryId(index),
)

internal fun CuetreeBrowseCatalog.genreRow(index: Int) = cached("genre-row:$index") {
    val genre = snapshot.genres[index]
    BrowserItem(
        id = genreKey(index).id,
        label = genre.name,
        kind = BrowserKind.GENRE,
        painterKey = "genre",
        playable = true,
        stableNameDictionaryId = genre.ref.dictionaryId,
        childRows = rows(
            scope = "genre-albums:$index",
            indexes = { genre.albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }.toIntArray() },
            key = { albumKey(it) },
            row = { albumRow(it) },
        ),
        cachedChildRows = this,
    )
}

internal fun CuetreeBrowseCatalog.folderKey(index: Int) = BrowserRowKey(
    "folder:${snapshot.nodeId(index).hi.toULong().toString(16)}",
    snapshot.nodeSourceName(index),
    BrowserKind.FOLDER,
)

internal fun CuetreeBrowseCatalog.folderRow(index: Int) = cached("folder-row:$index") {
    val key = folderKey(index)
    BrowserItem(
        id = key.id,
        label = key.label,
        kind = BrowserKind.FOLDER,
        playable = folderPlayable(index),
        childRows = rows(
            scope = "folder-children:$index",
            indexes = { folderChildren(index) },
            key = { folderChildKey(it) },
            row = { folderChildRow(it) },
        ),
        cachedChildRows = this,
        representativeBookmark = folderBook(index),
    )
}

/**
 * Gathers the sources of every container on this base, in order, with duplicates removed; a base
 * with no containers gives an empty list.
 */
internal fun CuetreeBrowseCatalog.fragments(base: Int) = (facts.containers.byBase[base] ?: IntArray(0))
    .flatMap { facts.containers.records[it].sources.asList() }
    .distinct()

internal fun CuetreeBrowseCatalog.folderChildren(index: Int, ignoreLeadingArticles: Boolean = false): IntArray {
    // Unavailable children are dropped. Directories are kept as they are. A media node expands to
    // its containers when it has any. A structured base with no container entry gives nothing, and
    // any other media node is kept as a track. All other kinds are skipped.
    val ordered = snapshot.childrenOf(index)
        .filter { snapshot.nodeAvailable(it) }
        .flatMap { child ->
            when (snapshot.nodeKind(child)) {
                NodeKind.DIRECTORY -> listOf(child)
                // Containers are encoded as negative indexes (-1 - containerIndex).
                NodeKind.MEDIA -> facts.containers.byBase[child]?.map { -1 - it }
                    ?: if (child in facts.containers.structuredBases) emptyList() else listOf(child)
                else -> emptyList()
            }
        }
    return ordered.toIntArray()
}

internal fun CuetreeBrowseCatalog.orderedFolderChildren(index: Int, ignoreLeadingArticles: Boolean): IntArray = folderChildren(index)
    .map { child ->
        val key = folderChildKey(child)
        Triple(
            child,
            key,
            Normalizer.normalize(
                browseComparisonName(
                    key.label,
                    stripLeadingArticle = ignoreLeadingArticles && key.kind == BrowserKind.FOLDER,
                ),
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

internal fun CuetreeBrowseCatalog.folderChildKey(index: Int): BrowserRowKey = if (index < 0) {
    // -1 - index undoes the encoding, so -3 reads container 2.
    val container = facts.containers.records[-1 - index]
    BrowserRowKey(
        fileId(-1 - index),
        facts.albumLabels[container.album],
        BrowserKind.FOLDER,
        trackBook = !facts.containerBook(-1 - index),
    )
} else {
    // A non-directory node is treated as a track whose base is its own index.
    if (snapshot.nodeKind(index) == NodeKind.DIRECTORY) folderKey(index) else trackKey(index, true, index)
}

internal fun CuetreeBrowseCatalog.folderChildRow(index: Int): BrowserItem = if (index < 0) {
    // This uses the same dispatch as folderChildKey, so each child's row carries the id its key
    // gave.
    fileRow(-1 - index)
} else if (snapshot.nodeKind(index) == NodeKind.DIRECTORY) folderRow(index) else trackRow(index, true, index)

internal fun CuetreeBrowseCatalog.fileRow(index: Int) = cached("file-row:$index") {
    val container = facts.containers.records[index]
    val album = snapshot.albums[container.album]
    BrowserItem(
        id = fileId(index),
        label = facts.albumLabels[container.album],
        kind = BrowserKind.FOLDER,
        playable = facts.containerPlayable(index),
        representativeBookmark = facts.containerBook(index),
        bookMixed = !facts.containerBook(index),
        childRows = rows(
            scope = "file-members:$index",
            indexes = { container.sources.filter { snapshot.nodeAvailable(it) }.toIntArray() },
            key = { trackKey(it, true, container.base) },
            row = { trackRow(it, true, container.base, album) },
        ),
        cachedChildRows = this,
    )
}

/**
 * This reads a per-node value computed ahead of time in facts.
 */
internal fun CuetreeBrowseCatalog.folderPlayable(index: Int) = facts.folderPlayable[index]

internal fun CuetreeBrowseCatalog.folderBook(index: Int): Boolean {
    var current: Int? = index
    // The walk goes from the node up through its parents, and the nearest folder with an override
    // decides. It returns true only for BOOK, and false if no ancestor has an override.
    while (current != null) {
        projection.audiobookOverrides["folder:${snapshot.nodeId(current).hi.toULong().toString(16)}"]?.let { return it == StoredAudiobookOverride.BOOK }
        current = snapshot.parentOf(current)
    }
    return false
}
