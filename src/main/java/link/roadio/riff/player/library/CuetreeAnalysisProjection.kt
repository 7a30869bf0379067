/*
 * Turns a catalog's resolved analysis records into per-media maps of mood points, pte values, top
 * genres and replay gains. It then adds alias keys to each map and stores the result on the player
 * library models. Maps are built in record order, pass through includingAliases with the map from
 * catalogAliases, and carry the snapshot generation. The withAnalysis functions copy one feature
 * set into both the music and audiobook models.
 */
package link.roadio.riff.player.library

import link.roadio.cuetree.CatalogView
import link.roadio.cuetree.Flags
import link.roadio.riff.indexer.core.analysis.AnalysisGenre
import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot
import link.roadio.riff.indexer.core.analysis.AnalysisState
import link.roadio.riff.indexer.core.analysis.resolve
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint

fun projectAnalysis(
    snapshot: CatalogView,
    analysis: AnalysisSnapshot?,
    aliases: Map<MediaId, MediaId>,
    excludedGenreIds: Set<Long>,
    aiGenreDisplay: Map<Long, Pair<Long, String>>,
): PlayerAnalysisFeatures {
    val ai = LinkedHashMap<MediaId, AiFeaturePoint>()
    val pte = LinkedHashMap<MediaId, PlayerPteFeature>()
    val gains = LinkedHashMap<MediaId, PlayerReplayGainValue>()
    val topGenres = LinkedHashMap<MediaId, PlayerTopInferredGenre>()
    // Catalog genre names keyed by dictionary id, used to name the top inferred genre.
    val genreNames = snapshot.genres.mapNotNull { node ->
        node.ref.dictionaryId?.let { id -> id to node.name }
    }.toMap()
    analysis?.resolve(snapshot)?.forEach { (nodeId, record) ->
        val mediaId = MediaId(nodeId.hi, nodeId.lo ?: 0L, nodeId.lo != null)
        // Mood, pte and genre data are taken only from AVAILABLE records, while replay gains below
        // are read whatever the AI state.
        if (record.aiState == AnalysisState.AVAILABLE) {
            // Once arousal and valence are present, both confidences must be too, or
            // requireNotNull throws.
            if (record.arousal != null && record.valence != null) {
                ai[mediaId] =
                    AiFeaturePoint(
                        mediaId = mediaId,
                        arousal = requireNotNull(record.arousal),
                        valence = requireNotNull(record.valence),
                        arousalConfidence = requireNotNull(record.arousalConfidence),
                        valenceConfidence = requireNotNull(record.valenceConfidence),
                    )
            }
            record.pte?.let { pte[mediaId] = PlayerPteFeature(it, requireNotNull(record.pteConfidence)) }
            // Picks the highest-confidence genre, lower genreId first on ties, that passes
            // exclusion and has a name, for example excluded 7 at 0.9 then 3 at 0.8 gives 3.
            record.genres
                .sortedWith(compareByDescending<AnalysisGenre> { it.confidence }.thenBy { it.genreId })
                .firstNotNullOfOrNull { genre ->
                    if (genre.genreId in excludedGenreIds) return@firstNotNullOfOrNull null
                    // AI genre ids resolve through aiGenreDisplay first, then the
                    // catalog's own dictionary names.
                    val display = aiGenreDisplay[genre.genreId]
                    // Exclusion is checked on both the raw and the canonical id, but the stored
                    // genreId stays the raw one.
                    val canonicalId = display?.first ?: genre.genreId
                    if (canonicalId in excludedGenreIds) return@firstNotNullOfOrNull null
                    val name = display?.second ?: genreNames[canonicalId]
                        ?: return@firstNotNullOfOrNull null
                    PlayerTopInferredGenre(
                        sourceGenreId = genre.genreId,
                        label = name,
                        confidence = genre.confidence,
                    )
                }?.let { topGenres[mediaId] = it }
        }
        // A record is kept when either gain exists, and its peaks are copied as they are, even
        // when null.
        if (record.trackGainQ8 != null || record.albumGainQ8 != null) {
            gains[mediaId] =
                PlayerReplayGainValue(
                    trackGainQ8 = record.trackGainQ8,
                    trackPeak = record.trackPeak,
                    albumGainQ8 = record.albumGainQ8,
                    albumPeak = record.albumPeak,
                )
        }
    }
    // With no analysis every map is empty and generation is null.
    return PlayerAnalysisFeatures(
        generation = analysis?.generation,
        ai = ai.includingAliases(aliases),
        pte = pte.includingAliases(aliases),
        gains = gains.includingAliases(aliases),
        genres = topGenres.includingAliases(aliases),
    )
}

/**
 * One generation stamps both the analysis fields and the replay gain fields.
 */
fun PlayerLibraryModel.withAnalysis(features: PlayerAnalysisFeatures): PlayerLibraryModel =
    copy(
        aiFeaturesByMediaId = features.ai,
        pteByMediaId = features.pte,
        topInferredGenreByMediaId = features.genres,
        augmentationGeneration = features.generation,
        replayGainByMediaId = features.gains,
        replayGainGeneration = features.generation,
    )

fun PlayerLibraryModels.withAnalysis(features: PlayerAnalysisFeatures): PlayerLibraryModels =
    PlayerLibraryModels(
        music = music.withAnalysis(features),
        audiobook = audiobook.withAnalysis(features),
    )

/**
 * Maps each flagged node's hi-only id to its full hi/lo id, and nodes without lo are dropped.
 */
fun catalogAliases(snapshot: CatalogView): Map<MediaId, MediaId> =
    snapshot.nodes.indices.asSequence()
        // Flag bit 4 marks nodes that carry an aliased id.
        .filter { snapshot.nodeFlags(it) and Flags.SHRT != 0 }
        .map(snapshot::nodeId)
        .filter { it.lo != null }
        .associate { MediaId(it.hi, 0L, lowPresent = false) to MediaId(it.hi, requireNotNull(it.lo), lowPresent = true) }
