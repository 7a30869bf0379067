/*
 * Extends the app's audio renderer so that each new stream's output offset is paired with the
 * media id of the item it plays and stored in the shared gain store. The id is found through the
 * current timeline: from the period to its window, then to the item's metadata extras. The sink
 * later activates the gain stored for that same offset.
 */
package link.roadio.riff.player.playback

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.playback.PlaybackAudioRenderer

/**
 * Registers every newly started audio stream before its PCM can reach [ReplayGainAudioSink].
 */
@UnstableApi
internal class ReplayGainAudioRenderer(
  context: Context,
  codecAdapterFactory: MediaCodecAdapter.Factory,
  mediaCodecSelector: MediaCodecSelector,
  enableDecoderFallback: Boolean,
  eventHandler: Handler,
  eventListener: AudioRendererEventListener,
  audioSink: AudioSink,
  private val streamGains: ReplayGainStreamGains,
) : PlaybackAudioRenderer(
  context = context,
  codecAdapterFactory = codecAdapterFactory,
  mediaCodecSelector = mediaCodecSelector,
  enableDecoderFallback = enableDecoderFallback,
  eventHandler = eventHandler,
  eventListener = eventListener,
  audioSink = audioSink,
) {
  /**
   * Scratch objects reused for every lookup instead of being allocated per stream.
   */
  private val window = Timeline.Window()
  private val period = Timeline.Period()

  override fun onStreamChanged(
    formats: Array<out Format>,
    startPositionUs: Long,
    offsetUs: Long,
    mediaPeriodId: MediaSource.MediaPeriodId,
  ) {
    // Called before super, so the offset is already in the store when the sink receives it.
    streamGains.register(offsetUs, mediaId(mediaPeriodId))
    super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
  }

  private fun mediaId(mediaPeriodId: MediaSource.MediaPeriodId): MediaId? =
    runCatching {
      timeline.getPeriodByUid(mediaPeriodId.periodUid, period)
      timeline.getWindow(period.windowIndex, window)
      window.mediaItem.mediaMetadata.extras.mediaIdOrNull()
    }.getOrNull()
}
