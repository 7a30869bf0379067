/*
 * Exposes artwork resolution as a function of an optional source reference and a cancellation
 * signal, both passed straight to the resolver, whose result is returned unchanged.
 */
package link.roadio.riff.player.playback

import android.os.CancellationSignal

import link.roadio.riff.player.artwork.ArtworkResolution
import link.roadio.riff.player.artwork.PlayerArtworkResolver
import link.roadio.riff.ui.PlaybackSourceRef

internal class ArtworkResolutionLookup(private val resolver: PlayerArtworkResolver) :
    (PlaybackSourceRef?, CancellationSignal) -> ArtworkResolution {
    override fun invoke(ref: PlaybackSourceRef?, signal: CancellationSignal) =
        resolver.resolveResult(ref, signal)
}
