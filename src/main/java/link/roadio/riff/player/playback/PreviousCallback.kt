/*
 * Adapts the service's previous dispatcher to a plain no-argument callback.
 */
package link.roadio.riff.player.playback

internal class PreviousCallback(private val service: RiffPlaybackService) : () -> Unit {
    override fun invoke() = service.dispatchPrevious()
}
