/*
 * Immutable header record in which every field has a default, so FileHeaderModel() gives zero
 * numbers and a default receipt.
 */
package link.roadio.riff.userstate.model

data class FileHeaderModel(
    val generation: Long = 0,
    val receipt: WriteReceiptModel = WriteReceiptModel(),
    val formatVersion: Int = 0,
    val profileSlot: Int = 0
)
