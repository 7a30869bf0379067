/*
 * Immutable history entry of four Long fields, all defaulting to zero.
 */
package link.roadio.riff.userstate.model

data class HistoryEntryModel(
    val generation: Long = 0,
    val mediaHi: Long = 0,
    val mediaLo: Long = 0,
    val flagsData: Long = 0
)
