/*
 * The media hint that the level-1 scan records per source for level-2 analysis: the decoder hint
 * (DecoderHintV1) of the admitted audio track.
 */
package link.roadio.riff.indexer.level1

typealias Level1MediaHint = Long
