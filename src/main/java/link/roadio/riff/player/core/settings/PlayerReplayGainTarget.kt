/*
 * Replay gain targets, each pairing a display number with an optional offset.
 */
package link.roadio.riff.player.core.settings

/**
 * Offsets are counted from LUFS_18: (18 − 16) × 256 = 512 and (18 − 23) × 256 = −1280, while ZERO
 * has none.
 */
enum class PlayerReplayGainTarget(val displayValue: Int, val canonicalOffsetQ8: Int?) {
    ZERO(0, null),
    LUFS_16(16, 512),
    LUFS_18(18, 0),
    LUFS_23(23, -1280),
}
