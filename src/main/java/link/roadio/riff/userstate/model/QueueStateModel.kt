/*
 * Groups a queue's identity, its definition and execution revisions, its checkpoint and its
 * bookmarks into one value, and every part defaults to empty.
 */
package link.roadio.riff.userstate.model

data class QueueStateModel(
    val id: Long? = null,
    val creationId: Long? = null,
    val kind: Int = 0,
    val name: String? = null,
    val titleId: Long? = null,
    val definition: QueueRevisionModel = QueueRevisionModel(),
    val execution: QueueRevisionModel = QueueRevisionModel(),
    val checkpoint: CheckpointModel = CheckpointModel(),
    val bookmarks: List<BookmarkModel> = emptyList(),
)
