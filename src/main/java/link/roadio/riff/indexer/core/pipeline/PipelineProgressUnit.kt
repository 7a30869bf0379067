package link.roadio.riff.indexer.core.pipeline

/** Names the units already counted by the indexing pipeline. */
enum class PipelineProgressUnit { FOLDERS, MEDIA, TRACKS }
