/*
 * Forwards replay gain mode and target changes to the service as one callback, so both values
 * always arrive together rather than as separate updates.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.core.settings.PlayerReplayGainMode
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget

internal class ReplayGainSettingsListener(private val service: RiffPlaybackService) : (PlayerReplayGainMode, PlayerReplayGainTarget) -> Unit {
    override fun invoke(mode: PlayerReplayGainMode, target: PlayerReplayGainTarget) =
        service.changeReplayGainSettings(mode, target)
}
