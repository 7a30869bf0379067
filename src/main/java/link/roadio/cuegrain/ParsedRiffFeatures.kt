/*
 * Pairs parsed RIFF feature values with the issues found while parsing them.
 */
package link.roadio.cuegrain

public data class ParsedRiffFeatures(
  val value: RiffFeatures,
  val issues: List<RiffFeatureIssue>
)
