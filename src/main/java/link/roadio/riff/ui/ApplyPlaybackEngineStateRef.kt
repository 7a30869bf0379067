/*
 * Wraps a controller as a plain function, so each engine state is forwarded to
 * applyPlaybackEngineState.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.playback.PlaybackEngineState

private class ApplyPlaybackEngineStateRef(
    private val controller: RiffPlayerUiController
) : (PlaybackEngineState) -> Unit {
    override fun invoke(state: PlaybackEngineState) =
        controller.applyPlaybackEngineState(state)
}
