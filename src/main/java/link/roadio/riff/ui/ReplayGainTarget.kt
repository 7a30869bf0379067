/*
 * Lists ReplayGain targets with the number shown for each.
 */
package link.roadio.riff.ui

enum class ReplayGainTarget(val displayValue: Int) { ZERO(0), LUFS_16(16), LUFS_18(18), LUFS_23(23) }
