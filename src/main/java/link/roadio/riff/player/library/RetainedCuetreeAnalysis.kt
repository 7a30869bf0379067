/*
 * Keeps the most recent successful analysis snapshot, so a failed result does not erase earlier
 * data.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.core.analysis.AnalysisSnapshot

class RetainedCuetreeAnalysis {
    @Volatile
    var snapshot: AnalysisSnapshot? = null
        private set

    fun accept(result: Result<AnalysisSnapshot?>): AnalysisSnapshot? {
        // On failure the stored value is left unchanged and returned as is, possibly null.
        if (result.isSuccess) {
            snapshot = result.getOrThrow()
        }
        return snapshot
    }
}
