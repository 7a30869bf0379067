/*
 * Holds the arousal and valence scores for one media item, each with a confidence; the init block
 * rejects NaN, infinite and out-of-range values.
 */
package link.roadio.riff.player.core.selection

import link.roadio.riff.indexer.core.media.MediaId

data class AiFeaturePoint(
    val mediaId: MediaId,
    val arousal: Float,
    val valence: Float,
    val arousalConfidence: Float = 1f,
    val valenceConfidence: Float = 1f
) {
    init {
        require(arousal.isFinite() && arousal in -1f..1f)
        require(valence.isFinite() && valence in -1f..1f)
        require(arousalConfidence.isFinite() && arousalConfidence in 0f..1f)
        require(valenceConfidence.isFinite() && valenceConfidence in 0f..1f)
    }
}
