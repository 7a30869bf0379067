/*
 * Lifecycle states of a gain or AI analysis, stored by ordinal.
 */
package link.roadio.riff.indexer.core.analysis

enum class AnalysisState {
    PENDING,
    AVAILABLE,
    COMPLETED_NO_RESULT,
    RETRYABLE_FAILURE,
    DETERMINISTIC_FAILURE,
}
