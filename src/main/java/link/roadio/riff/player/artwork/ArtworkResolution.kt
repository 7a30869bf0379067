/*
 * Pairs artwork UI state with whether retrying is allowed, false unless set.
 */
package link.roadio.riff.player.artwork

import link.roadio.riff.ui.ArtworkUiState

data class ArtworkResolution(
    val artwork: ArtworkUiState,
    val retryable: Boolean = false,
)
