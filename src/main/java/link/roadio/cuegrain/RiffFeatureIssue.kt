/*
 * Describes one problem found while parsing RIFF feature tags, with an optional location.
 */
package link.roadio.cuegrain

data class RiffFeatureIssue(
    val code: String,
    val location: String?,
    val message: String,
)
