/*
 * Shortens text by grapheme clusters, so emoji and combining sequences are never split; "\X"
 * matches one extended cluster.
 */
package link.roadio.riff.ui

import java.util.regex.Pattern

private val UI_GRAPHEME = Pattern.compile("\\X")

/** Limits text to [maximumClusters] grapheme clusters, ending a shortened text with an ellipsis. */
fun boundedUiText(
    value: String,
    maximumClusters: Int,
): String {
    require(maximumClusters > 0)
    val matcher = UI_GRAPHEME.matcher(value)
    var clusters = 0
    var safeCharacters = 0
    var truncate = false
    while (matcher.find()) {
        clusters += 1
        // Only the first maximumClusters−1 clusters are kept, which leaves room for the ellipsis:
        // with a limit of 3, "abcde" becomes "ab…", while "abc" is returned unchanged.
        if (clusters < maximumClusters) safeCharacters = matcher.end()
        if (clusters > maximumClusters) {
            truncate = true
            break
        }
    }
    return if (truncate) value.substring(0, safeCharacters) + "…" else value
}
