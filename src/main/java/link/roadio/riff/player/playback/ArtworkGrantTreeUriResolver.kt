/*
 * Resolves an artwork grant tree id to its URI string through the library client, or null.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.library.PlayerCuetreeClient

internal class ArtworkGrantTreeUriResolver(private val client: PlayerCuetreeClient) : (Long) -> String? {
    override fun invoke(treeId: Long): String? = client.resolveGrantTreeUri(treeId)
}
