/*
 * Extractor factory that takes another factory's extractors, by default the stock set, and
 * replaces each MP4 extractor with an OpusMp4GaplessExtractor around it. Both creation paths apply
 * the same replacement, so URI and header based creation get identical wrapping.
 */
package link.roadio.riff.playback

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp4.Mp4Extractor

@OptIn(UnstableApi::class)
class OpusMp4GaplessExtractors(
  private val delegate: ExtractorsFactory = DefaultExtractorsFactory(),
) : ExtractorsFactory {
  override fun createExtractors(): Array<Extractor> {
    val extractors = delegate.createExtractors()
    return extractors.wrapMp4()
  }

  override fun createExtractors(
    uri: Uri,
    responseHeaders: Map<String, List<String>>,
  ): Array<Extractor> = delegate.createExtractors(uri, responseHeaders).wrapMp4()

  private fun Array<Extractor>.wrapMp4(): Array<Extractor> =
    map {
      // This is a type check, so subclasses are wrapped too, and the other extractors keep their
      // positions in the array.
      if (it is Mp4Extractor) {
        OpusMp4GaplessExtractor(it)
      } else {
        it
      }
    }
      .toTypedArray()
}
