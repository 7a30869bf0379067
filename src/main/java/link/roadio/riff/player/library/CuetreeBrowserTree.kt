/*
 * Builds the browsable library models from a cuetree catalog snapshot: an empty seven-category
 * root for a given content mode, and full music and audiobook models that share one track catalog.
 * build creates the shared catalog once, then buildModel scopes it to each mode through forMode.
 * It wraps the results in a PlayerLibraryModel whose source and chapter maps are live views over
 * the snapshot and catalog rather than copies. Analysis data is projected over the whole snapshot
 * and attached last through withAnalysis.
 */
package link.roadio.riff.player.library

import kotlin.collections.AbstractMap
import link.roadio.cuetree.CatalogView
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.storage.StoredContentMode
import link.roadio.riff.storage.hash.nativeXxh3
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.BrowserKind
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter

object CuetreeBrowserTree {
    /**
     * Category ids and kinds are the same in every mode; only the albums, artists and playlists
     * labels change for AUDIOBOOK, so code keyed on the ids works in either mode.
     */
    fun emptyRoot(mode: StoredContentMode = StoredContentMode.MUSIC): BrowserItem = BrowserItem(
        "root",
        "Library",
        BrowserKind.ROOT,
        children = listOf(
            BrowserItem(
                "category:albums",
                if (mode == StoredContentMode.AUDIOBOOK) "Titles" else "Albums",
                BrowserKind.CATEGORY,
                "album",
                false,
                false,
            ),
            BrowserItem(
                "category:artists",
                if (mode == StoredContentMode.AUDIOBOOK) "Authors" else "Artists",
                BrowserKind.CATEGORY,
                "artist",
                false,
                false,
            ),
            BrowserItem(
                "category:genres",
                "Genres",
                BrowserKind.CATEGORY,
                "genre",
            ),
            BrowserItem(
                "category:playlists",
                if (mode == StoredContentMode.AUDIOBOOK) "Bookmarks" else "Playlists",
                BrowserKind.CATEGORY,
                "playlist",
            ),
            BrowserItem(
                "category:folders",
                "Folders",
                BrowserKind.CATEGORY,
                "folder",
            ),
            BrowserItem(
                "category:books",
                "Books",
                BrowserKind.CATEGORY,
                "audiobook",
            ),
            BrowserItem(
                "category:ai",
                "AI",
                BrowserKind.AI,
                "ai",
            ),
        ),
    )

    /**
     * Both modes are derived from the same cohort, so a caller passing its own catalog controls
     * track membership for both. excludedGenreIds still goes straight to projectAnalysis and
     * applies to the analysis either way.
     */
    fun build(
        snapshot: CatalogView,
        projection: PlayerLibraryProjection,
        excludedGenreIds: Set<Long>,
        analysis: AnalysisSnapshot? = null,
        aiGenreDisplay: Map<Long, Pair<Long, String>> = emptyMap(),
        hash: (ByteArray) -> Long = ::nativeXxh3,
        cohort: CuetreeTrackCatalog = CuetreeTrackCatalog(
            snapshot,
            projection,
            hash,
            excluded = excludedGenreIds
        ),
    ): PlayerLibraryModels = PlayerLibraryModels(
        buildModel(projection, cohort, snapshot, StoredContentMode.MUSIC),
        buildModel(projection, cohort, snapshot, StoredContentMode.AUDIOBOOK),
    ).withAnalysis(projectAnalysis(snapshot, analysis, catalogAliases(snapshot), excludedGenreIds, aiGenreDisplay))

    private fun buildModel(
        projection: PlayerLibraryProjection,
        catalog: CuetreeTrackCatalog,
        snapshot: CatalogView,
        mode: StoredContentMode,
    ): PlayerLibraryModel {
        // The model gets a copy of the projection scoped to this mode, and the caller's projection
        // is left unchanged.
        val scoped = projection.copy(contentMode = mode)
        val playbackCatalog = catalog.forMode(mode)
        val tracks = playbackCatalog.browser
        val aliases = tracks.aliases
        // mediaIds holds alias keys as well as canonical ids.
        return PlayerLibraryModel(
            root = tracks.root,
            tracks = tracks.tracks,
            retainedTracks = tracks.retainedTracks,
            playbackSourcesByMediaId = object : AbstractMap<MediaId, List<PlaybackSourceRef>>() {
                // Recomputed on every read by calling get for each id in allIds order, so
                // iterating the map repeats the source lookup per track; ids without sources show
                // up with an empty list instead of being left out.
                override val entries: Set<Map.Entry<MediaId, List<PlaybackSourceRef>>>
                    get() = tracks.allIds.mapTo(linkedSetOf()) { id ->
                        java.util.AbstractMap.SimpleImmutableEntry(id, get(id).orEmpty())
                    }

                override val keys: Set<MediaId>
                    get() = tracks.allIds

                // Returns null rather than an empty list when no media source has a binding, so a
                // lookup can tell apart tracks with nothing playable.
                override fun get(key: MediaId): List<PlaybackSourceRef>? {
                    // The cuetree id carries the low half only when it is present
                    return snapshot.sources(link.roadio.cuetree.MediaId(key.high, key.low.takeIf { key.lowPresent }))
                        .filter(tracks::isMedia)
                        .flatMap(playbackCatalog::bindings)
                        .map { it.source }
                        .takeIf { it.isNotEmpty() }
                }
            },
            generation = snapshot.generation,
            mediaIds = tracks.allIds + aliases.keys,
            mediaAliases = aliases,
            audiobookMediaIds = tracks.bookIds(automatic = true),
            effectiveBookMediaIds = tracks.bookIds(automatic = false),
            tocMarkersByBindingId = object : AbstractMap<Long, List<Long>>() {
                // Like playbackSourcesByMediaId, this maps resolvedChapters to chapter start
                // times on each read, with nothing cached between reads.
                override val entries: Set<Map.Entry<Long, List<Long>>>
                    get() = playbackCatalog.resolvedChapters.mapValues { (_, chapters) ->
                        chapters.map(TocChapter::startMs)
                    }.entries

                override fun get(key: Long): List<Long>? =
                    playbackCatalog.resolvedChapters[key]?.map(TocChapter::startMs)
            },
            tocChaptersByBindingId = playbackCatalog.resolvedChapters,
            projection = scoped,
            catalogsReady = true,
            playbackCatalog = playbackCatalog,
            retainsTitle = { albumId -> snapshot.albumIndex(albumId) >= 0 },
        )
    }
}
