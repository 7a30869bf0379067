/*
 * Hands a future to the service, which stops playback when a document tree grant is removed.
 */
package link.roadio.riff.player.playback

import java.util.concurrent.CompletableFuture

internal class SafGrantRemovalStopper(private val service: RiffPlaybackService) : (CompletableFuture<Unit>) -> Unit {
    override fun invoke(future: CompletableFuture<Unit>) = service.stopForSafGrantRemoval(future)
}
