/*
 * Adapts the service's audiobook parameter refresh to a plain no-argument callback.
 */
package link.roadio.riff.player.playback

internal class AudiobookParametersRefresher(private val service: RiffPlaybackService) : () -> Unit {
    override fun invoke() = service.refreshAudiobookParameters()
}
