/*
 * Three bands declared in order: slow, medium and fast.
 */
package link.roadio.riff.player.core.selection

enum class AiPteBand {
    SLOW,
    MEDIUM,
    FAST,
}
