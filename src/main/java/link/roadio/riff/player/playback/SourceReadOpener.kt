/*
 * Opens a source read through the service and returns its closeable handle.
 */
package link.roadio.riff.player.playback

internal class SourceReadOpener(private val service: RiffPlaybackService) : () -> AutoCloseable {
    override fun invoke(): AutoCloseable = service.beginSourceRead()
}
