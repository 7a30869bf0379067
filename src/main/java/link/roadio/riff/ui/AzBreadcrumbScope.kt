/*
 * One breadcrumb: a path prefix, its label and its A–Z steps.
 */
package link.roadio.riff.ui

data class AzBreadcrumbScope(
    val path: List<String>,
    val label: String,
    val steps: List<AzGroup>,
)
