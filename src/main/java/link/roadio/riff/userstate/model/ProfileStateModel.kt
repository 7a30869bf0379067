package link.roadio.riff.userstate.model

/**
 * Data shape of a profile's stored state: header, settings, reactions,
 * classification overrides and queues.
 */
data class ProfileStateModel(
    val header: FileHeaderModel = FileHeaderModel(),
    val settings: ProfileSettingsModel = ProfileSettingsModel(),
    val reactions: List<ReactionModel> = emptyList(),
    val classifications: List<ClassificationOverrideModel> = emptyList(),
    val dynamicQueue: QueueStateModel = QueueStateModel(),
    val savedQueues: List<QueueStateModel> = emptyList(),
    val lastQueue: QueueRefModel? = null,
)
