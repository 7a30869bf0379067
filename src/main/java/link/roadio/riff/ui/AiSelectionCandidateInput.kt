/*
 * Bundles the browsed tracks, the browser root, reactions keyed by reaction key, per-media
 * features and the book exclusion sets that candidate building reads; mediaAliases remaps history
 * media ids.
 */
package link.roadio.riff.ui

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.selection.AiFeaturePoint
import link.roadio.riff.player.library.PlayerPteFeature

internal data class AiSelectionCandidateInput(
    val tracks: List<BrowserItem>,
    val root: BrowserItem,
    val reactions: Map<String, ReactionState>,
    val featuresByMediaId: Map<MediaId, AiFeaturePoint>,
    val pteByMediaId: Map<MediaId, PlayerPteFeature>,
    val audiobookMediaIds: Set<MediaId>,
    val effectiveBookMediaIds: Set<MediaId>,
    val mediaAliases: Map<MediaId, MediaId> = emptyMap(),
)
