/*
 * Decoder output PCM format; construction rejects a non-positive rate or channel count.
 */
package link.roadio.riff.indexer.android.level2

internal data class DecoderPcmFormat(
  val sampleRate: Int,
  val channelCount: Int,
  val encoding: Int,
) {
  init {
    require(sampleRate > 0 && channelCount > 0)
  }
}
