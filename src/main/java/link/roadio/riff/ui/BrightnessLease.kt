/*
 * Pairs a baseline value with an applied value in one immutable record.
 */
package link.roadio.riff.ui

data class BrightnessLease(
    val baseline: Int,
    val applied: Int,
)
