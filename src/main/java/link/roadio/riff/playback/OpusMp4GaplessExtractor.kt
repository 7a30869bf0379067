/*
 * Wraps an MP4 extractor so that every audio track it declares is routed through an
 * OpusMp4GaplessTrack. Non-audio tracks go straight to the real output. The wrappers are kept in a
 * list so that a seek can drop their partly buffered packets before the MP4 extractor moves.
 */
package link.roadio.riff.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ForwardingExtractor
import androidx.media3.extractor.ForwardingExtractorOutput
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor

@OptIn(UnstableApi::class)
internal class OpusMp4GaplessExtractor(delegate: Mp4Extractor) : ForwardingExtractor(delegate) {
  /**
   * Filled by the output wrapper in init as audio tracks are declared, and emptied at the start of
   * each init.
   */
  val audioTracks: MutableList<OpusMp4GaplessTrack> = mutableListOf()

  override fun init(output: ExtractorOutput) {
    audioTracks.clear()
    super.init(
      object : ForwardingExtractorOutput(output) {
        override fun track(id: Int, type: Int): TrackOutput {
          val original = super.track(id, type)
          // Only audio tracks are wrapped; every other track type gets the original output back.
          if (type == C.TRACK_TYPE_AUDIO) {
            val gaplessTrack = OpusMp4GaplessTrack(original)
            audioTracks.add(gaplessTrack)
            return gaplessTrack
          }
          return original
        }
      }
    )
  }

  override fun seek(position: Long, timeUs: Long) {
    // Drop any partially buffered audio packets
    for (audioTrack in audioTracks) {
      // This must run before the delegate seeks, or bytes of an unfinished sample would be joined
      // to data read from the new position.
      audioTrack.discardPendingSample()
    }
    if (position == 0L) {
      audioTracks.clear()
    }
    super.seek(position, timeUs)
  }
}
