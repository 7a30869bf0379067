/*
 * Resolves what playback needs for a media id: the browser track, its playback sources and each
 * source binding's chapter list. When playbackCatalog is set, every lookup is passed to it and the
 * local maps are not read. Otherwise the track list for the queue context is checked at the given
 * ordinal first, and tracksByMediaId is used only if that check fails. Context lists come from
 * queueContextTracks and are cached per key under a lock.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.ui.TocChapter
import link.roadio.riff.ui.queueContextTracks

/**
 * Playback catalog assembled from the browser tree.
 *
 * The media id lookup map is built lazily on first use.
 */
data class PlayerLibraryModel(
    val root: BrowserItem,
    val tracks: List<BrowserItem>,
    val retainedTracks: List<BrowserItem> = tracks,
    val playbackSourcesByMediaId: Map<MediaId, List<PlaybackSourceRef>>,
    override val generation: Long,
    val mediaIds: Set<MediaId>,
    val mediaAliases: Map<MediaId, MediaId> = emptyMap(),
    val aiFeaturesByMediaId: Map<MediaId, AiFeaturePoint> = emptyMap(),
    val pteByMediaId: Map<MediaId, PlayerPteFeature> = emptyMap(),
    val topInferredGenreByMediaId: Map<MediaId, PlayerTopInferredGenre> = emptyMap(),
    val augmentationGeneration: Long? = null,
    val audiobookMediaIds: Set<MediaId> = emptySet(),
    val effectiveBookMediaIds: Set<MediaId> = emptySet(),
    val tocMarkersByBindingId: Map<Long, List<Long>> = emptyMap(),
    val tocChaptersByBindingId: Map<Long, List<TocChapter>> = emptyMap(),
    override val projection: PlayerLibraryProjection = PlayerLibraryProjection(),
    val catalogsReady: Boolean = false,
    val replayGainByMediaId: Map<MediaId, PlayerReplayGainValue> = emptyMap(),
    val replayGainGeneration: Long? = null,

    /** When set, lookups are delegated to this catalog. */
    val playbackCatalog: PlayerPlaybackCatalog? = null,
    val retainsTitle: ((Long) -> Boolean)? = null,
) : PlayerPlaybackCatalog {
    /**
     * With LazyThreadSafetyMode.PUBLICATION, threads that first read this at the same time may
     * each build the map, but all of them then see one published instance. A root catalog gives a
     * TrackLookupMap that resolves each key on demand. Without one, every track must carry a
     * mediaId or requireNotNull throws.
     */
    val tracksByMediaId: Map<MediaId, BrowserItem> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        root.catalog?.let { catalog -> TrackLookupMap(catalog, this) } ?: tracks.associateBy { requireNotNull(it.mediaId) }
            .includingAliases(mediaAliases)
    }

    // Small cache of context track lists; the earliest inserted entry is evicted first.
    private val contextTracks = LinkedHashMap<String?, List<BrowserItem>>()

    private fun tracksInContext(contextKey: String?): List<BrowserItem> = synchronized(contextTracks) {
        contextTracks.getOrPut(contextKey) {
            // This runs only when the key is absent, and it runs before the insert, so the cache
            // never holds more than eight entries. A ninth distinct key, null included, drops the
            // first key inserted.
            if (contextTracks.size >= MAX_CONTEXT_TRACKS) {
                contextTracks.remove(contextTracks.keys.first())
            }
            queueContextTracks(root, contextKey)
        }
    }

    private companion object { const val MAX_CONTEXT_TRACKS = 8 }

    override fun lookup(mediaId: MediaId, contextKey: String?, ordinal: Int): PlaybackCatalogTrack {
        playbackCatalog?.let { return it.lookup(mediaId, contextKey, ordinal) }
        // If the ordinal is outside the context list, or the track there matches neither the
        // requested id nor its alias target, tracksByMediaId supplies the track and
        // sourceBindingId stays null.
        val contextTrack = tracksInContext(contextKey).getOrNull(ordinal)
            ?.takeIf { it.mediaId == mediaId || mediaAliases[mediaId] == it.mediaId }
        val sources = (playbackSourcesByMediaId[mediaId]
            ?: mediaAliases[mediaId]?.let { playbackSourcesByMediaId[it] }).orEmpty()
        return PlaybackCatalogTrack(
            row = contextTrack ?: tracksByMediaId[mediaId],
            sources = sources,
            chapters = sources.associate { source ->
                source.bindingId to tocChaptersByBindingId[source.bindingId].orEmpty()
            },
            contextBindingId = contextTrack?.sourceBindingId,
        )
    }
}
