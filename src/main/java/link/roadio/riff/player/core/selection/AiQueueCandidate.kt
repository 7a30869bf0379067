/*
 * Bundles one track's selection inputs: playable and banned flags, optional pte, arousal and
 * valence scores each with a confidence, preference marks from track up to genre, and play-history
 * counts.
 */
package link.roadio.riff.player.core.selection

import link.roadio.riff.indexer.core.media.MediaId

/**
 * Only the media id, binding id and two flags are required; scores default to null, track
 * preference to NEUTRAL, and every list to empty.
 */
data class AiQueueCandidate(
    val mediaId: MediaId,
    val sourceBindingId: Long?,
    val playable: Boolean,
    val effectivelyBanned: Boolean,
    val pte: Float? = null,
    val pteConfidence: Float? = null,
    val arousal: Float? = null,
    val arousalConfidence: Float? = null,
    val valence: Float? = null,
    val valenceConfidence: Float? = null,
    val trackPreference: AiPreference = AiPreference.NEUTRAL,
    val directoryPreferencePaths: List<List<AiPreference>> = emptyList(),
    val albumPreferences: List<AiPreference> = emptyList(),
    val artistPreferences: List<AiPreference> = emptyList(),
    val genrePreferences: List<AiPreference> = emptyList(),
    val playHistory: List<AiHistoryCount> = emptyList(),
)
