/*
 * Tuning values for AI selection, checked on construction so any out-of-range value makes require
 * throw IllegalArgumentException.
 */
package link.roadio.riff.player.core.selection

data class AiSelectionModelConfig(
    val temperature: Double = 1.0,
    val axisMinimumSpan: Double = 0.1,
    val pteMinimumGroupSize: Int = 42,
    val directoryDecay: Double = 0.5,
    val historyDecay: Double = 0.9892280131939755,
    val weights: AiSelectionWeights = AiSelectionWeights(),
) {
    init {
        // isFinite is needed because positive infinity would otherwise pass the greater-than-zero
        // check.
        require(temperature.isFinite() && temperature > 0.0)
        // The span must fall in the half-open range (0, 2].
        require(axisMinimumSpan.isFinite() && axisMinimumSpan > 0.0 && axisMinimumSpan <= 2.0)
        require(pteMinimumGroupSize in 1..10_000)
        // Both decays must lie strictly between 0 and 1.
        require(directoryDecay.isFinite() && directoryDecay > 0.0 && directoryDecay < 1.0)
        require(historyDecay.isFinite() && historyDecay > 0.0 && historyDecay < 1.0)
    }
}
