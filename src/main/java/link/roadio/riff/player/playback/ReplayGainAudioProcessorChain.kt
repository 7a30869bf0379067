/*
 * Gives the audio sink the default processor chain with a replay-gain stage added last, so gain is
 * applied to PCM after the default processors have run.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.PlaybackParameters
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessorChain
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.DefaultAudioSink

@UnstableApi
internal class ReplayGainAudioProcessorChain(
  replayGain: ReplayGainAudioProcessor,
) : AudioProcessorChain {
  private val standard = DefaultAudioSink.DefaultAudioProcessorChain()
  /**
   * Built once, so every call returns the same array.
   */
  private val processors = standard.getAudioProcessors() + replayGain

  override fun getAudioProcessors(): Array<AudioProcessor> = processors

  /**
   * Speed, skip-silence and duration queries go to the standard chain, which configures its own
   * processors held in the same array.
   */
  override fun applyPlaybackParameters(playbackParameters: PlaybackParameters): PlaybackParameters =
    standard.applyPlaybackParameters(playbackParameters)

  override fun applySkipSilenceEnabled(skipSilenceEnabled: Boolean): Boolean =
    standard.applySkipSilenceEnabled(skipSilenceEnabled)

  override fun getMediaDuration(playoutDuration: Long): Long =
    standard.getMediaDuration(playoutDuration)

  override fun getSkippedOutputFrameCount(): Long = standard.getSkippedOutputFrameCount()
}
