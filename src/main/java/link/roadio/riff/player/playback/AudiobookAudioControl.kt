/*
 * Applies audiobook speed, pitch and silence skipping to an ExoPlayer.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import link.roadio.riff.player.core.playback.AudiobookAudioParameters

fun ExoPlayer.applyAudiobookAudioParameters(parameters: AudiobookAudioParameters) {
    playbackParameters = PlaybackParameters(
        parameters.speed,
        parameters.pitch
    )
    // This is set separately because PlaybackParameters carries only speed and pitch.
    skipSilenceEnabled = parameters.skipSilence
}
