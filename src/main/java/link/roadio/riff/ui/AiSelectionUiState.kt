/*
 * Immutable AI selection UI state; defaults are size 20, no bands, and zero arousal and valence.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.selection.AiPteBand

data class AiSelectionUiState(
    val size: Int = 20,
    val pteBands: Set<AiPteBand> = emptySet(),
    val arousal: Float = 0f,
    val valence: Float = 0f,
)
