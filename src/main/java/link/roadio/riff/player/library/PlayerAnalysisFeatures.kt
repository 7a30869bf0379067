/*
 * Bundles per-media analysis results, namely AI feature points, PTE features, replay gains and top
 * inferred genres, all keyed by MediaId, along with an optional generation.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint

data class PlayerAnalysisFeatures(
    val generation: Long?,
    val ai: Map<MediaId, AiFeaturePoint>,
    val pte: Map<MediaId, PlayerPteFeature>,
    val gains: Map<MediaId, PlayerReplayGainValue>,
    val genres: Map<MediaId, PlayerTopInferredGenre>,
)
