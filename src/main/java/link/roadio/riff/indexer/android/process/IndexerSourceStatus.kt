/*
 * Wraps IndexerProgressReporter to choose the detail that follows the progress and sends each
 * finished line to emit. It keeps a suspect file, the last failed file and a full-loudness note.
 * When no detail is passed, publish uses the loudness note (analysis only), then the failure, then
 * the suspect. The failure and the suspect count only for their own stage. A failure is shown
 * once, and the next public publish clears it. All methods hold this instance's lock, so threads
 * see consistent state.
 */
package link.roadio.riff.indexer.android.process

internal class IndexerSourceStatus(
    private val reporter: IndexerProgressReporter,
    private val emit: (String) -> Unit,
) {
    private data class Detail(
        val stage: IndexerProgressStage,
        val text: String,
    )

    private var suspect: Detail? = null
    private var failed: Detail? = null
    private var fullLoudness: String? = null

    @Synchronized
    fun observe(stage: IndexerProgressStage, completed: Long, total: Long? = null) {
        reporter.observe(stage, completed, total)
        publish(stage)
    }

    @Synchronized
    fun setAnalysisBatchSize(size: Int?) {
        reporter.setAnalysisBatchSize(size)
        publish(IndexerProgressStage.ANALYSIS)
    }

    @Synchronized
    fun setFullLoudness(detail: String?) {
        // The loudness note takes the place of the batch-size suffix, so the batch size is dropped
        // while a note is set.
        if (detail != null) reporter.setAnalysisBatchSize(null)
        fullLoudness = detail
        publish(IndexerProgressStage.ANALYSIS)
    }

    @Synchronized
    fun beginSuspect(stage: IndexerProgressStage, name: String) {
        suspect = Detail(stage, sourceFileStatus("Suspect file", name))
        publish(stage, suspect?.text, consumeFailure = false)
    }

    @Synchronized
    fun endSuspect(stage: IndexerProgressStage, name: String) {
        val ending = Detail(stage, sourceFileStatus("Suspect file", name))
        // Clears only when both stage and name match, so ending an older suspect leaves a newer
        // one in place.
        if (suspect == ending) suspect = null
    }

    @Synchronized
    fun failed(stage: IndexerProgressStage, name: String) {
        failed = Detail(stage, sourceFileStatus("FERR file", name))
        publish(stage, failed?.text, consumeFailure = false)
    }

    @Synchronized
    fun publish(stage: IndexerProgressStage, detail: String? = null): String =
        publish(stage, detail, consumeFailure = true)

    private fun publish(
        stage: IndexerProgressStage,
        detail: String?,
        consumeFailure: Boolean,
    ): String {
        val failure = failed
        // beginSuspect and failed pass false, so a failure they have just set lasts until the next
        // ordinary publish.
        if (consumeFailure) failed = null
        val loudness = fullLoudness.takeIf { stage == IndexerProgressStage.ANALYSIS }
        val status = reporter.text(
            stage,
            detail
                ?: loudness
                ?: failure?.takeIf { it.stage == stage }?.text
                ?: suspect?.takeIf { it.stage == stage }?.text,
        )
        emit(status)
        return status
    }

    @Synchronized
    fun clear() {
        reporter.setAnalysisBatchSize(null)
        fullLoudness = null
        suspect = null
        failed = null
        // An empty line blanks the display.
        emit("")
    }
}
