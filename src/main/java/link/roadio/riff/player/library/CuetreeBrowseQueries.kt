/*
 * Resolves browse context strings into ordered lists of catalog occurrences, then turns them into
 * track rows, media id sets, per-entity memberships and directory paths. occurrences reads the
 * context prefix and walks albums, folders or containers in the catalog snapshot. Each walk
 * appends through addOccurrence, which applies the playable filter in one place. contextTracks,
 * contextMediaIds and contextEntities build on those lists, and the list views they return compute
 * each row only when it is read. catalogDirectoryPaths does not use contexts: it maps every
 * retained playable media id to the folder chains above it.
 */
package link.roadio.riff.player.library

import java.text.Normalizer
import java.util.Locale
import link.roadio.cuetree.NodeKind
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.parseMedia
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserMembership
import link.roadio.riff.ui.BrowserRows
import link.roadio.riff.ui.browseComparisonName

internal fun CuetreeBrowseCatalog.occurrences(
    context: String,
    playableOnly: Boolean,
    ignoreLeadingArticles: Boolean = false,
): List<CatalogOccurrence> {
    val result = mutableListOf<CatalogOccurrence>()
    // The text after the first colon is read as unsigned 64-bit hex and then reinterpreted as a
    // signed Long, so "album:ffffffffffffffff" becomes -1 rather than failing. Contexts that are
    // not hex get null here and never use it.
    val hex = context.substringAfter(':').toULongOrNull(16)?.toLong()
    when {
        context.startsWith("album:") -> hex?.let { id -> albumIndex(id).takeIf { it >= 0 }?.let { albumOccurrences(playableOnly, result, it) } }
        // binarySearch needs snapshot.artists ordered by id, and a missing id gives a negative
        // row, which adds nothing. Albums that don't resolve or aren't visible are dropped before
        // sorting.
        context.startsWith("artist:") -> hex?.let { id -> snapshot.artists.binarySearch { it.id.compareTo(id) }.takeIf { it >= 0 }?.let { row ->
            sortAlbums(ignoreLeadingArticles, snapshot.artists[row].albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }).forEach { albumOccurrences(playableOnly, result, it) }
        } }
        context.startsWith("genre:") -> hex?.let { id -> snapshot.genres.binarySearch { it.id.compareTo(id) }.takeIf { it >= 0 }?.let { row ->
            sortAlbums(ignoreLeadingArticles, snapshot.genres[row].albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }).forEach { albumOccurrences(playableOnly, result, it) }
        } }
        context.startsWith("folder:") -> hex?.let { id -> folderIndex(id)?.let { folderOccurrences(ignoreLeadingArticles, playableOnly, result, it) } }
        context.startsWith("media-container:") -> fileIndex(context)?.let { fileOccurrences(playableOnly, result, it) }
        // Takes the node index between the first and second colon. A row id such as
        // "folder-track-row:12:12" from contextTracks therefore resolves back to node 12. Indices
        // outside the node range add nothing.
        context.startsWith("track-row:") || context.startsWith("folder-track-row:") -> context.substringAfter(':').substringBefore(':').toIntOrNull()?.takeIf { it in snapshot.nodes.indices }?.let { addOccurrence(playableOnly, result, it) }
        context == "category:folders" -> rootFolderIndices.forEach { folderOccurrences(ignoreLeadingArticles, playableOnly, result, it) }
        context == "category:artists" -> artistIndices.forEach { row ->
            sortAlbums(ignoreLeadingArticles, snapshot.artists[row].albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }).forEach { albumOccurrences(playableOnly, result, it) }
        }
        context == "category:genres" -> genreIndices.forEach { row ->
            sortAlbums(ignoreLeadingArticles, snapshot.genres[row].albums.map { albumIndex(it) }.filter { it >= 0 && albumVisible(it) }).forEach { albumOccurrences(playableOnly, result, it) }
        }
        context == "category:albums" || context == "root" -> sortAlbums(ignoreLeadingArticles, albumIndices.toList()).forEach { albumOccurrences(playableOnly, result, it) }
        // Only the first source that is media and passes the playable filter is added.
        context.startsWith("track:") -> parseMediaId(context.substringAfter(':'))?.let { id ->
            snapshot.sources(link.roadio.cuetree.MediaId(id.high, id.low.takeIf { id.lowPresent })).firstOrNull { isMedia(it) && (!playableOnly || playable(it)) }?.let { addOccurrence(playableOnly, result, it) }
        }
    }
    // Album and container contexts skip this step, so repeated sources within one album or
    // container are all kept.
    if (!context.startsWith("album:") && !context.startsWith("media-container:")) {
        // Keep only the first occurrence per album track, or per media id outside albums.
        val seen = mutableSetOf<Any>()
        // Occurrences without an album are keyed by media id, so media reached through two folders
        // keeps only its first folder position.
        return result.filter { seen.add(if (it.album != null) "${it.album}:${it.index}" else id(it.index)) }
    }
    return result
}

/**
 * Every walker appends through here, so the order of calls is the order of the result, and
 * playableOnly is checked in this one place.
 */
private fun CuetreeBrowseCatalog.addOccurrence(
    playableOnly: Boolean,
    result: MutableList<CatalogOccurrence>,
    index: Int,
    base: Int? = null,
    album: Int? = null,
    folder: Boolean = false,
) {
    if (!playableOnly || playable(index)) result += CatalogOccurrence(index, base = base, album = album, folder = folder)
}

/**
 * Sorts by the NFKC-normalised, root-locale lowercased comparison name, then by the raw comparison
 * name, then by id. "Abba" and "ABBA" therefore sit together, with spelling and then id breaking
 * the tie in a fixed way.
 */
private fun CuetreeBrowseCatalog.sortAlbums(ignoreLeadingArticles: Boolean, indices: List<Int>): List<Int> =
    indices.map {
        val key = albumKey(it)
        Triple(it, key, Normalizer.normalize(browseComparisonName(key.comparisonName, ignoreLeadingArticles), Normalizer.Form.NFKC).lowercase(Locale.ROOT))
    }
        .sortedWith(compareBy({ it.third }, { it.second.comparisonName }, { it.second.id }))
        .map { it.first }

private fun CuetreeBrowseCatalog.albumOccurrences(playableOnly: Boolean, result: MutableList<CatalogOccurrence>, album: Int) {
    snapshot.albums[album].sources.forEach { base -> addOccurrence(playableOnly, result, base, album = album) }
}

private fun CuetreeBrowseCatalog.fileOccurrences(playableOnly: Boolean, result: MutableList<CatalogOccurrence>, file: Int) {
    val container = facts.containers.records[file]
    // Every occurrence from a container carries the container's base and album and is marked as a
    // folder row.
    container.sources.forEach { addOccurrence(playableOnly, result, it, base = container.base, album = container.album, folder = true) }
}

private fun CuetreeBrowseCatalog.folderOccurrences(ignoreLeadingArticles: Boolean, playableOnly: Boolean, result: MutableList<CatalogOccurrence>, folder: Int) {
    // Depth-first: children follow orderedFolderChildren order, and subfolders are expanded in
    // place. For example, child -3 reads container 2.
    for (child in orderedFolderChildren(folder, ignoreLeadingArticles)) {
        when {
            // Negative children refer to containers, encoded as -1 - index.
            child < 0 -> fileOccurrences(playableOnly, result, -1 - child)
            snapshot.nodeKind(child) != NodeKind.DIRECTORY -> addOccurrence(playableOnly, result, child, base = child, folder = true)
            else -> folderOccurrences(ignoreLeadingArticles, playableOnly, result, child)
        }
    }
}

internal fun CuetreeBrowseCatalog.contextTracks(context: String, playableOnly: Boolean, ignoreLeadingArticles: Boolean): List<BrowserItem> {
    // When leading articles are ignored, occurrences builds the list with that sort; otherwise
    // orderedOccurrences supplies it.
    val rows = if (ignoreLeadingArticles) occurrences(context, playableOnly, true) else orderedOccurrences(context, playableOnly)
    // A lazy view: mediaId, rowId, key and get each look up the same occurrence by position.
    return object : BrowserRows() {
        override val size: Int get() = rows.size
        override fun mediaId(index: Int) = id(rows[index].index)
        override fun rowId(index: Int): String {
            val row = rows[index]
            // Node 12 in a folder view with base 12 gives "folder-track-row:12:12"; with no base
            // the last part is left off.
            return "${if (row.folder) "folder-track-row" else "track-row"}:${row.index}${row.base?.let { ":$it" }.orEmpty()}"
        }
        override fun key(index: Int) = trackKey(rows[index].index, rows[index].folder, rows[index].base, rows[index].album)
        override fun get(index: Int) = trackRow(rows[index].index, rows[index].folder, rows[index].base, rows[index].album?.let { snapshot.albums[it] })
    }
}

internal fun CuetreeBrowseCatalog.contextMediaIds(context: String): Set<MediaId> {
    // A bare "track:<id>" is answered from the parsed id alone. An extra colon or an id that fails
    // to parse falls through to the ordered occurrences.
    if (context.startsWith("track:") && context.count { it == ':' } == 1) {
        parseMediaId(context.substringAfter(':'))?.let { return setOf(it) }
    }
    // linkedSetOf drops duplicate media ids but keeps first-seen order. playableOnly is false, so
    // unplayable tracks count too.
    return orderedOccurrences(context, false).mapTo(linkedSetOf(), { id(it.index) })
}

internal fun CuetreeBrowseCatalog.contextEntities(category: String): List<BrowserMembership> {
    val ids = when (category) {
        "category:artists" -> artistIndices.map { artistKey(it).id }
        "category:albums" -> albumIndices.map { albumKey(it).id }
        "category:genres" -> genreIndices.map { genreKey(it).id }
        else -> emptyList()
    }
    // Each get calls contextMediaIds again, using the entity id as a context string, so reading an
    // item twice repeats the walk. Unknown categories give an empty list.
    return object : AbstractList<BrowserMembership>() {
        override val size: Int get() = ids.size
        override fun get(index: Int) = BrowserMembership(ids[index], contextMediaIds(ids[index]))
    }
}

internal fun CuetreeBrowseCatalog.catalogDirectoryPaths(): Map<MediaId, List<List<String>>> {
    val result = linkedMapOf<MediaId, MutableList<List<String>>>()
    // A fragment takes its paths from the available media sources of its parent node; any other
    // row is its own base.
    retainedIndices.filter { playable(it) }.forEach { row ->
        val bases = if (snapshot.nodeKind(row) == NodeKind.FRAGMENT) snapshot.sources(requireNotNull(snapshot.nodeParentId(row))).filter { snapshot.nodeKind(it) == NodeKind.MEDIA && snapshot.nodeAvailable(it) } else listOf(row)
        bases.forEach { base ->
            val segments = mutableListOf<String>()
            // A container keyed by this base counts only if it lists the row among its sources.
            // Each such container becomes a one-element path holding its file id.
            val filePaths = (facts.containers.byBase[base] ?: IntArray(0)).filter { facts.containers.records[it].sources.contains(row) }.map { listOf(fileId(it)) }
            filePaths.firstOrNull()?.let(segments::addAll)
            var folder = snapshot.parentOf(base)
            // Follows parent links upward, so segments run from the innermost folder to the root.
            // Each folder is named by the hex of its id's hi part.
            while (folder != null) { segments += "folder:${snapshot.nodeId(folder).hi.toULong().toString(16)}"; folder = snapshot.parentOf(folder) }
            val paths = result.getOrPut(id(row)) { mutableListOf() }
            // With no containers, the path is the folder chain alone. Otherwise each container's
            // file id goes in front of the chain, and drop(1) removes the first container's id,
            // which is already at segments[0]. Paths already listed for this media id are skipped,
            // so rows that share an id merge.
            for (path in filePaths.ifEmpty { listOf(segments) }.map { if (filePaths.isEmpty()) segments else it + segments.drop(1) }) {
                if (path !in paths) paths += path
            }
        }
    }
    return result
}

/** A media id written as 16 or 32 hex digits, or null when the text is not one. */
internal fun parseMediaId(text: String): MediaId? = runCatching { parseMedia(text) }.getOrNull()

/** Ids of the retained media that are books: catalog-marked (automatic) or after overrides. */
internal fun CuetreeBrowseCatalog.bookIdSet(automatic: Boolean): Set<MediaId> =
    retainedIndices.filter { if (automatic) facts.automaticAt(it) else facts.bookAt(it) }
        .mapTo(linkedSetOf(), ::id).includingAliases(aliases)
