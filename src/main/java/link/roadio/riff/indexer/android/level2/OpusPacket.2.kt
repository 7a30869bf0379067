/*
 * Constants that set Opus packet and frame limits and a cap on legacy Opus access units.
 */
package link.roadio.riff.indexer.android.level2

internal const val OPUS_MAX_PACKET_SAMPLES = 5_760

internal const val MAX_LEGACY_OPUS_ACCESS_UNITS: Int = 6

private const val OPUS_MAX_FRAME_BYTES = 1_275
