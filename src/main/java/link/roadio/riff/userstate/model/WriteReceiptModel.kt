/*
 * Pairs a writer id with a sequence number; both default to zero.
 */
package link.roadio.riff.userstate.model

data class WriteReceiptModel(
    val writerId: Long = 0L,
    val sequence: Long = 0L,
)
