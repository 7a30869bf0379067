/*
 * Holds one genre entry with its confidence for an augmentation record.
 */
package link.roadio.riff.indexer.level2

data class AugmentationGenre(val id: Long, val genreId: Long, val confidence: Float)
