/*
 * Five analysis states stored as one unsigned byte; Pending, value 0, is also what AnalysisRecord
 * reads for a missing field.
 */
package link.roadio.riff.indexer.analysis.fbs

@Suppress("unused")
@JvmInline
value class AnalysisState(val value: UByte) {
  companion object {
    val Pending = AnalysisState(0u)
    val Available = AnalysisState(1u)
    val CompletedNoResult = AnalysisState(2u)
    val RetryableFailure = AnalysisState(3u)
    val DeterministicFailure = AnalysisState(4u)
    val names : Array<String> = arrayOf("Pending", "Available", "CompletedNoResult", "RetryableFailure", "DeterministicFailure")
    /**
     * Values above 4 index past names and throw.
     */
    fun name(e: UByte) = names[e.toInt()]
  }
}
