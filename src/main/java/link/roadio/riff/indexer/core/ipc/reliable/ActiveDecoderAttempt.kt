/*
 * Snapshots one decoder attempt's progress, and counts its windows as unfinished for any
 * non-DECODE phase or for a slot count other than 7.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class ActiveDecoderAttempt(
    val reference: String,
    val work: DecoderWork,
    val startedNanos: Long = 0,
    val completedSlots: Int = 0,
    val processDied: Boolean = false,
) {
    /** Only a decode attempt with all 7 slots completed has no unfinished windows. */
    val hasUnfinishedWindows: Boolean
        get() = work.phase != DecoderWorkPhase.DECODE || completedSlots != 7
}
