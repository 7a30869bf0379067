/*
 * Tells the service that session artwork for a key is ready.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.artwork.ArtworkKey

internal class SessionArtworkReadyCallback(private val service: RiffPlaybackService) : (ArtworkKey) -> Unit {
    override fun invoke(key: ArtworkKey) = service.sessionArtworkReady(key)
}
