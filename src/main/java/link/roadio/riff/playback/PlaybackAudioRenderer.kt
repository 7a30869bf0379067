/*
 * Audio renderer created by StockPlayback that keeps MediaCodecAudioRenderer behaviour except for
 * one flush decision.
 */
package link.roadio.riff.playback

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** Releases the codec instead of flushing it for MP4 Opus formats marked with Mp4OpusEditTrim. */
internal open class PlaybackAudioRenderer(
  context: Context,
  codecAdapterFactory: MediaCodecAdapter.Factory,
  mediaCodecSelector: MediaCodecSelector,
  enableDecoderFallback: Boolean,
  eventHandler: Handler,
  eventListener: AudioRendererEventListener,
  audioSink: AudioSink,
) : MediaCodecAudioRenderer(
  context,
  codecAdapterFactory,
  mediaCodecSelector,
  enableDecoderFallback,
  eventHandler,
  eventListener,
  audioSink,
) {
  /**
   * An identity check against the marker object set by OpusMp4GaplessTrack. When it matches, a
   * seek recreates the codec from the rewritten format instead of flushing it. For any other
   * format, the base class decides.
   */
  override fun shouldReleaseCodecInsteadOfFlushing(): Boolean =
    codecInputFormat?.customData === Mp4OpusEditTrim || super.shouldReleaseCodecInsteadOfFlushing()
}
