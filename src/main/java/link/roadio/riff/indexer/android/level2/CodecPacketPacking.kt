/*
 * Ways to pack encoded packets; chosen per track from its format.
 */
package link.roadio.riff.indexer.android.level2

internal enum class CodecPacketPacking { IDENTITY, OPUS, SINGLE }
