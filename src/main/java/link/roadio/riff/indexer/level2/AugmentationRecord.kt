/*
 * Holds per-media PTE, arousal, valence and genre features; validate enforces their pairing,
 * ranges and genre key rules.
 */
package link.roadio.riff.indexer.level2

import link.roadio.riff.indexer.core.media.MediaId

data class AugmentationRecord(
    val mediaId: MediaId,
    val pte: Float? = null,
    val pteConfidence: Float? = null,
    val arousal: Float? = null,
    val arousalConfidence: Float? = null,
    val valence: Float? = null,
    val valenceConfidence: Float? = null,
    val genres: List<AugmentationGenre> = emptyList(),
    val raw: List<Byte> = emptyList(),
) {
    /**
     * Returns this same instance via apply when every check passes; any failed require throws
     * IllegalArgumentException.
     */
    fun validate(): AugmentationRecord = apply {
        // A value and its confidence must be both null or both set, so pte 0.5 with a null
        // confidence fails.
        require((pte == null) == (pteConfidence == null)) { "PTE value and confidence must coexist" }
        require((arousal == null) == (arousalConfidence == null)) { "Arousal value and confidence must coexist" }
        require((valence == null) == (valenceConfidence == null)) { "Valence value and confidence must coexist" }
        // Feature values must lie in -1..1 inclusive, and isFinite rejects NaN and infinities.
        pte?.let { require(it.isFinite() && it in -1f..1f) { "PTE must be finite and normalized" } }
        arousal?.let { require(it.isFinite() && it in -1f..1f) { "Arousal must be finite and normalized" } }
        valence?.let { require(it.isFinite() && it in -1f..1f) { "Valence must be finite and normalized" } }
        // Only the confidences that are present get checked, each within 0..1.
        listOfNotNull(pteConfidence, arousalConfidence, valenceConfidence).forEach {
            require(it.isFinite() && it in 0f..1f) { "Feature confidence must be finite and normalized" }
        }
        // Keys must be unique, so two genres with id 3 fail even when their confidences differ.
        require(genres.map { it.id }.distinct().size == genres.size) { "Duplicate AI genre key" }
        genres.forEach { genre ->
            require(genre.id == genre.genreId) { "AI genre key must equal its stable genre ID" }
            require(genre.confidence.isFinite() && genre.confidence in 0f..1f) {
                "Genre confidence must be finite and normalized"
            }
        }
    }
}
