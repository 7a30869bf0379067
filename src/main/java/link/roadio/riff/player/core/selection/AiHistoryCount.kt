/*
 * Pairs a non-negative generation with a strictly positive starts count.
 */
package link.roadio.riff.player.core.selection

data class AiHistoryCount(
    val generation: Long,
    val starts: Long,
) {
    init {
        require(generation >= 0L)
        require(starts > 0L)
    }
}
