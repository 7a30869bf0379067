/*
 * Lists the progress stages, each with its display label, its PipelineProgressUnit rate key, and
 * the words used for rate and count in status text.
 */
package link.roadio.riff.indexer.android.process

import link.roadio.riff.indexer.core.pipeline.PipelineProgressUnit

internal enum class IndexerProgressStage(
    val label: String,
    val unit: PipelineProgressUnit,
    val rateUnit: String,
    val countUnit: String,
) {
    DISCOVERY("Checking media folders", PipelineProgressUnit.FOLDERS, "folders", "checked"),
    ACQUISITION("Updating media index", PipelineProgressUnit.MEDIA, "media", "checked"),
    ANALYSIS("Analyzing audio", PipelineProgressUnit.TRACKS, "tracks", "tracks"),
}
