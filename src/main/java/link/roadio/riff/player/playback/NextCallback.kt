/*
 * Adapts the service's next dispatcher to a plain no-argument callback.
 */
package link.roadio.riff.player.playback

internal class NextCallback(private val service: RiffPlaybackService) : () -> Unit {
    override fun invoke() = service.dispatchNext()
}
