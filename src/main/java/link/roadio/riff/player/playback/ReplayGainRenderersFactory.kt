/*
 * Builds the player's audio sink and audio renderer around one shared gain store. The sink's chain
 * ends in a replay-gain processor, and the sink is wrapped so that it activates gains by offset.
 * The renderer registers those offsets and is given the sink returned by buildAudioSink, which
 * links registration to activation.
 */
package link.roadio.riff.player.playback

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import link.roadio.riff.player.core.settings.PlayerReplayGainMode

@UnstableApi
class ReplayGainRenderersFactory(
  context: Context,
  private val mode: PlayerReplayGainMode,
  private val streamGains: ReplayGainStreamGains,
) : DefaultRenderersFactory(context) {
  init {
    // Construction throws IllegalArgumentException when mode is N.
    require(mode != PlayerReplayGainMode.N)
  }

  override fun buildAudioSink(
    context: Context,
    enableFloatOutput: Boolean,
    enableAudioOutputPlaybackParameters: Boolean,
  ): AudioSink {
    val replayGain = ReplayGainAudioProcessor(
      outputMode = if (mode == PlayerReplayGainMode.I) ReplayGainOutputMode.INTEGER else ReplayGainOutputMode.FLOAT,
      streamGains = streamGains,
    )
    val audioSink = DefaultAudioSink.Builder(context)
      .setAudioProcessorChain(ReplayGainAudioProcessorChain(replayGain))
      // Float output stays off regardless of enableFloatOutput.
      .setEnableFloatOutput(false)
      .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParameters)
      .build()
    // The wrapper sits outside the built sink, so offset changes reach the store before the
    // default sink handles them.
    return ReplayGainAudioSink(audioSink, streamGains)
  }

  override fun buildAudioRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    audioSink: AudioSink,
    eventHandler: Handler,
    eventListener: AudioRendererEventListener,
    out: ArrayList<Renderer>,
  ) {
    // Only this renderer is added, since super is not called, and it uses the factory's codec
    // adapter factory.
    out += ReplayGainAudioRenderer(
      context = context,
      codecAdapterFactory = codecAdapterFactory,
      mediaCodecSelector = mediaCodecSelector,
      enableDecoderFallback = enableDecoderFallback,
      eventHandler = eventHandler,
      eventListener = eventListener,
      audioSink = audioSink,
      streamGains = streamGains,
    )
  }
}
