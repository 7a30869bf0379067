/*
 * Upper bound on access units grouped into one decoder batch.
 */
package link.roadio.riff.indexer.android.level2

internal const val MAX_DECODER_BATCH_ACCESS_UNITS = 64
