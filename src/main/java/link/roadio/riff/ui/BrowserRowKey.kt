/*
 * Identifies a browse row; comparisonName defaults to label, and actionTier defaults to true.
 */
package link.roadio.riff.ui

data class BrowserRowKey(
    val id: String,
    val label: String,
    val kind: BrowserKind,
    val comparisonName: String = label,
    val genreId: Long? = null,
    val actionTier: Boolean = true,
)
