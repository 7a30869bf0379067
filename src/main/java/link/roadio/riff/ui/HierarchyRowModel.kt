package link.roadio.riff.ui

/**
 * One hierarchy row in final display form: the id that identifies the row and
 * the kind/reaction/fragment state its menu reads.
 */
data class HierarchyRowModel(
    val id: String,
    val label: String,
    val kind: BrowserKind,
    val playable: Boolean,
    val enabled: Boolean,
    val reactionKey: String,
    val actionTier: Boolean,
    val fragment: Boolean,
)
