/*
 * Builds one status line per stage, capped at 120 characters. Counts and rates come from the
 * shared PipelineProgressRates, and the totals are kept here. Callers record counts with observe
 * and later ask text for a stage; the analysis stage also shows the current batch size. Every
 * method locks the instance, so a total is stored together with its rate update.
 */
package link.roadio.riff.indexer.android.process

import link.roadio.cuetree.ScanProgress
import link.roadio.cuetree.ScanStage
import link.roadio.riff.indexer.core.ipc.INDEXER_STATUS_MAX_CHARS
import link.roadio.riff.indexer.core.pipeline.PipelineProgressRates

internal class IndexerProgressReporter(
    private val rates: PipelineProgressRates,
) {
    /**
     * Indexed by stage ordinal. A null total means unknown, which only DISCOVERY may report.
     */
    private val totals = arrayOfNulls<Long>(IndexerProgressStage.entries.size)
    private var analysisBatchSize: Int? = null

    @Synchronized
    fun setAnalysisBatchSize(size: Int?) {
        require(size == null || size > 0)
        analysisBatchSize = size
    }

    @Synchronized
    fun observe(
        stage: IndexerProgressStage,
        completed: Long,
        total: Long? = null,
    ) {
        require(total == null || total >= 0L)
        require(stage == IndexerProgressStage.DISCOVERY || total != null)
        rates.record(stage.unit, completed)
        totals[stage.ordinal] = total
    }

    /** Records a cuetree scan checkpoint under the stage it belongs to, and returns that stage. */
    @Synchronized
    fun observe(progress: ScanProgress): IndexerProgressStage = when (progress.stage) {
        ScanStage.DISCOVERY -> IndexerProgressStage.DISCOVERY.also { observe(it, progress.completedDirectories) }
        ScanStage.ACQUISITION -> IndexerProgressStage.ACQUISITION.also { observe(it, progress.completedMedia, progress.totalMedia) }
    }

    @Synchronized
    fun text(stage: IndexerProgressStage, detail: String? = null): String {
        val progress = rates.sample(stage.unit)
        // Only analysis shows a batch size, so the same size never appears on other stages.
        val batchSize = if (stage == IndexerProgressStage.ANALYSIS) {
            analysisBatchSize
        } else {
            null
        }
        val status = formatIndexerProgress(
            stage.label,
            progress.completed,
            totals[stage.ordinal],
            progress.perSecond,
            stage.rateUnit,
            stage.countUnit,
        ) + batchSize?.let { " [$it pkts]" }.orEmpty()
        if (detail.isNullOrBlank()) {
            return status.boundedStatusPart(INDEXER_STATUS_MAX_CHARS)
        }
        val separator = " | "
        // No room left for the detail after the separator: show the progress alone.
        if (status.length + separator.length >= INDEXER_STATUS_MAX_CHARS) {
            return status.boundedStatusPart(INDEXER_STATUS_MAX_CHARS)
        }
        // Example: a 100-character status leaves 120 - 100 - 3 = 17 characters for the detail.
        val remainder = INDEXER_STATUS_MAX_CHARS -
            status.length -
            separator.length
        return status +
            separator +
            detail.boundedStatusPart(remainder)
    }
}
