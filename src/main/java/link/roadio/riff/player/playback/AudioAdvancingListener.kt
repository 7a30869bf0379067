/*
 * Records a startup trace mark whenever the player reports that audio output position has begun
 * advancing.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.AnalyticsListener

import link.roadio.riff.StartupTrace

@UnstableApi
internal class AudioAdvancingListener : AnalyticsListener {
    /**
     * The event and playout start times are ignored.
     */
    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
        StartupTrace.mark("audio_advancing")
    }
}
