/*
 * Holds the outcome of processing one input: its sources, diagnostics and status.
 */
package link.roadio.cuegrain

data class Report(
    val input: String,
    val sources: List<Source>,
    val diagnostics: List<Diagnostic>,
    val status: String,
    val schemaVersion: Int = 1,
)
