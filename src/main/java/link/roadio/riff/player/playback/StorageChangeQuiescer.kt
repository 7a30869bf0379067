/*
 * Passes a block to the service, which runs it while quiescing for storage changes.
 */
package link.roadio.riff.player.playback

internal class StorageChangeQuiescer(private val service: RiffPlaybackService) : (() -> Unit) -> Unit {
    override fun invoke(block: () -> Unit) = service.quiesceForStorageChange(block)
}
