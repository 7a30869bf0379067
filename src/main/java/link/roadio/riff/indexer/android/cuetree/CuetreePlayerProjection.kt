/*
 * Builds a player-facing copy of a cuetree snapshot. It tags audiobook media and albums, points
 * album sources at living node occurrences, and drops unavailable albums along with artists and
 * genres left empty. It then merges genres from available analysis results and finally strips
 * METADATA nodes. Every step before the last works on the old snapshot's node indexes, so those
 * lookups stay valid until the one remapping pass at the end. availableOccurrence supplies the
 * replacement index when a source node is no longer available.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.Genre
import link.roadio.cuetree.GenreRef
import link.roadio.cuetree.GenreResolver
import link.roadio.cuetree.Life
import link.roadio.cuetree.Node
import link.roadio.cuetree.NodeKind
import link.roadio.cuetree.Snapshot
import link.roadio.cuetree.withCompleteAttributeCatalog
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.indexer.core.analysis.resolve

object CuetreePlayerProjection {
    fun build(
        snapshot: Snapshot,
        genres: GenreResolver,
        analysis: AnalysisSnapshot? = null,
        displayGenres: Map<Long, Pair<Long, String>> = emptyMap(),
        retainedGenres: List<Genre> = emptyList(),
        ids: RiffCatalogIds = RiffCatalogIds(),
        isAudiobooksRoot: (String) -> Boolean,
    ): Snapshot {
        val nodes = snapshot.nodes
        // Only MEDIA and FRAGMENT nodes are tested for books, so directories and metadata never
        // enter previousIndexById.
        val mediaIndexes = nodes.indices
            .filter { nodes[it].kind == NodeKind.MEDIA || nodes[it].kind == NodeKind.FRAGMENT }
        // Album projection sources are old-snapshot indexes. Keep them stable, then
        // remove metadata from every output node in one final pass.
        val nodeIndexesById = mediaIndexes.groupBy { nodes[it].id }
        // Prefer an available occurrence when one id appears more than once.
        val previousIndexById = nodeIndexesById.mapValues { (_, indexes) ->
            indexes.firstOrNull { nodes[it].life.available } ?: indexes.first()
        }
        // Follows parentOf until it returns null, so the result is the topmost ancestor's source
        // locator, or null when that root has no source.
        fun rootLocator(index: Int): String? {
            var current = index
            while (true) {
                current = snapshot.parentOf(current) ?: break
            }
            return nodes[current].source?.locator
        }

        // An id counts as a book if any of four signals holds: a genre resolving to
        // AUDIOBOOK_GENRE_ID, a single mediaKind value of "2", an .m4b name on the file (a
        // fragment's parent), or a root accepted by isAudiobooksRoot. Only the preferred
        // occurrence of each id is tested.
        val automaticBookIds = previousIndexById.mapNotNull { (id, index) ->
            val node = nodes[index]
            val audiobookGenre = node.attributes["genre"].orEmpty()
                .any { genres.resolve(it)?.dictionaryId == AUDIOBOOK_GENRE_ID }
            val mediaKind = node.attributes["mediaKind"]?.singleOrNull() == "2"
            val parentM4b = (if (node.kind == NodeKind.FRAGMENT) {
                snapshot.parentOf(index)?.let(nodes::get)
            } else {
                node
            })?.source?.name?.endsWith(".m4b", ignoreCase = true) == true
            val audiobooksRoot = rootLocator(index)?.let(isAudiobooksRoot) == true
            id.takeIf { audiobookGenre || mediaKind || parentM4b || audiobooksRoot }
        }.toSet()

        // Fragment sources are kept as they are, and other sources move to an available occurrence
        // when one exists. An album whose source list is empty is dropped even from allAlbums.
        val allAlbums = snapshot.albums.mapNotNull { album ->
            val sources = album.sources.map { index ->
                if (nodes[index].kind == NodeKind.FRAGMENT) index
                else availableOccurrence(nodes, snapshot, index) ?: index
            }.ifEmpty { return@mapNotNull null }
            val ids = sources.map { nodes[it].id }
            album.copy(
                tracks = ids,
                sources = sources,
                attributes = if (album.kind.isSingles() || ids.none(automaticBookIds::contains)) album.attributes
                else album.attributes + ("automaticBook" to listOf("1")),
            )
        }
        // allAlbums stays whole because albumsBySource and the analysis step index into it; only
        // available albums limit artists and genres.
        val albums = allAlbums.filter { it.life.available }
        val albumIdentities = albums.map { it.id }.toSet()
        // An artist is kept only if it is available and still has albums after filtering; for
        // example, albums [a, b] with only b available leaves [b].
        val artists = snapshot.artists.mapNotNull { artist ->
            artist.takeIf { it.life.available }?.copy(
                albums = artist.albums.filter(albumIdentities::contains),
            )?.takeIf { it.albums.isNotEmpty() }
        }
        val genreIdentities = snapshot.genres.mapNotNull { genre ->
            genre.takeIf { it.life.available }?.copy(
                albums = genre.albums.filter(albumIdentities::contains),
            )?.takeIf { it.albums.isNotEmpty() }
        }.toMutableList()
        // Maps each old node index to positions in allAlbums. Automatic-book albums are left out,
        // so analysis genres never reach them, and distinct keeps one album from being listed
        // twice under a node.
        val albumsBySource = buildMap<Int, MutableList<Int>> {
            allAlbums.forEachIndexed { albumIndex, album ->
                if (!album.attributes.containsKey("automaticBook")) album.sources.distinct().forEach {
                    getOrPut(it, ::mutableListOf) += albumIndex
                }
            }
        }
        val analysisGenres = linkedMapOf<Long, MutableSet<Long>>()
        if (analysis != null) {
            // Only entries whose aiState is AVAILABLE contribute, and each source id expands to
            // every node index that carries it.
            analysis.resolve(snapshot)
                ?.filterValues { it.aiState == AnalysisState.AVAILABLE }
                ?.forEach { (sourceId, entry) ->
                    val albums = snapshot.sources(sourceId)
                        .flatMap { sourceIndex -> albumsBySource[sourceIndex].orEmpty() }
                        .distinct().sorted().map { allAlbums[it].id }
                    entry.genres.forEach { genre ->
                        val genreId = displayGenres[genre.genreId]?.first ?: return@forEach
                        analysisGenres.getOrPut(genreId, ::linkedSetOf) += albums
                    }
                }
        }
        for ((genreId, albumIds) in analysisGenres) {
            // A genre whose sources fed only book albums, or no albums at all, collects an empty
            // set and changes nothing.
            if (albumIds.isEmpty()) continue
            val current = genreIdentities.indexOfFirst { it.ref.dictionaryId == genreId }
            if (current >= 0) {
                val genre = genreIdentities[current]
                // Existing albums keep their order, new ids are appended after them, and distinct
                // removes any overlap.
                genreIdentities[current] = genre.copy(
                    albums = (genre.albums + albumIds).distinct(),
                    // The rebuilt genre is available in this generation.
                    life = Life(snapshot.generation),
                )
            } else {
                // The name is looked up by key first, then by any value whose first component
                // equals genreId; without either, no genre is created.
                val name = displayGenres[genreId]?.second
                    ?: displayGenres.values.firstOrNull { it.first == genreId }?.second
                    ?: continue
                val knownGenreIds = (snapshot.genres + retainedGenres + genreIdentities).mapTo(linkedSetOf()) { it.id }
                // Reuse the id of a retained genre with the same dictionary ref; otherwise allocate one.
                val inheritedId = retainedGenres.firstOrNull { it.ref.dictionaryId == genreId }?.id
                // A new genre lists its albums sorted and is stamped live in the current
                // generation.
                genreIdentities += Genre(
                    ref = GenreRef(genreId),
                    name = name,
                    albums = albumIds.sorted(),
                    life = Life(snapshot.generation),
                    id = inheritedId ?: ids.genre(GenreRef(genreId)),
                )
            }
        }
        // Extras are cleared on every node. Every non-directory occurrence of a book id is tagged,
        // not just the preferred one.
        val automaticNodes = nodes.map { node ->
            if (node.kind != NodeKind.DIRECTORY && node.id in automaticBookIds) node.copy(
                attributes = node.attributes + ("automaticBook" to listOf("1")),
                sourceEvidence = emptyMap(),
            ) else node.copy(sourceEvidence = emptyMap())
        }
        val audienceSnapshot = snapshot.copy(
            nodes = automaticNodes,
            albums = allAlbums,
            artists = artists,
            genres = genreIdentities,
        )
        // Remove metadata nodes once and remap album sources to the remaining positions.
        val retainedIndexes = audienceSnapshot.nodes.indices.filter {
            audienceSnapshot.nodes[it].kind != NodeKind.METADATA
        }
        // For example, retainedIndexes [0, 2, 3] gives {0→0, 2→1, 3→2}. getValue requires that no
        // album source is a METADATA node.
        val newIndexByOld = retainedIndexes.withIndex().associate { (newIndex, oldIndex) -> oldIndex to newIndex }
        return audienceSnapshot.copy(
            nodes = retainedIndexes.map { audienceSnapshot.nodes[it] },
            albums = audienceSnapshot.albums.map { album ->
                album.copy(sources = album.sources.map { newIndexByOld.getValue(it) })
            },
        ).withCompleteAttributeCatalog()
    }

    private fun availableOccurrence(
        nodes: List<Node>,
        snapshot: Snapshot,
        index: Int,
    ): Int? {
        val node = nodes[index]
        // An available node is its own occurrence; if no matching living copy exists, null is
        // returned and the caller keeps the original index.
        if (node.life.available) return index
        // Fall back to a living occurrence of the same id with identical kind, span and attributes.
        return snapshot.sources(node.id).firstOrNull { replacementIndex ->
            val replacement = nodes[replacementIndex]
            replacement.life.available && replacement.kind == node.kind &&
                replacement.span == node.span &&
                replacement.attributes == node.attributes
        }
    }

    private const val AUDIOBOOK_GENRE_ID = 106833L
}
