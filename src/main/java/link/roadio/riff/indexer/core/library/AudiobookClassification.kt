package link.roadio.riff.indexer.core.library

/**
 * Numeric genre id used to classify audiobooks.
 */
const val AUDIOBOOK_GENRE_ID: Long = 106833
