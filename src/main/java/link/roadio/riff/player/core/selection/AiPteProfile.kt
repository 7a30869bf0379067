/*
 * Holds a median per AiPteBand together with one shared scale value.
 */
package link.roadio.riff.player.core.selection

data class AiPteProfile(
    val medians: Map<AiPteBand, Double>,
    val scale: Double,
)
