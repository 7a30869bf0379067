/*
 * Adapts the service's reload request to a plain no-argument callback.
 */
package link.roadio.riff.player.playback

internal class RequestReloadCallback(private val service: RiffPlaybackService) : () -> Unit {
    override fun invoke() = service.requestReload()
}
