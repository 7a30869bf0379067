/*
 * Wraps another sink and, each time the output stream offset changes, makes the gain stored for
 * that offset the active one before forwarding the call.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

@UnstableApi
internal class ReplayGainAudioSink(
  delegate: AudioSink,
  private val streamGains: ReplayGainStreamGains,
) : ForwardingAudioSink(delegate) {
  override fun setOutputStreamOffsetUs(outputStreamOffsetUs: Long) {
    streamGains.activate(outputStreamOffsetUs)
    super.setOutputStreamOffsetUs(outputStreamOffsetUs)
  }
}
