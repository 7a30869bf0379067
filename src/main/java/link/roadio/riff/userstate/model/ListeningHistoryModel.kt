/*
 * Immutable history record holding a header and an ordered list of entries, which defaults to a
 * default header and an empty list.
 */
package link.roadio.riff.userstate.model

data class ListeningHistoryModel(
    val header: FileHeaderModel = FileHeaderModel(),
    val entries: List<HistoryEntryModel> = emptyList()
)
