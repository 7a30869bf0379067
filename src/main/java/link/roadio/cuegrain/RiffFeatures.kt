/*
 * Groups parsed RIFF feature metrics and genres, and every field may be absent.
 */
package link.roadio.cuegrain

data class RiffFeatures(
    val arousal: RiffMetric? = null,
    val valence: RiffMetric? = null,
    val pte: RiffMetric? = null,
    val genres: List<RiffGenre> = emptyList(),
)
