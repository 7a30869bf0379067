/*
 * Pairs a chosen artwork value with the origin it came from.
 */
package link.roadio.riff.player.artwork

import link.roadio.riff.ui.ArtworkOrigin

data class ArtworkChoice<T>(
    val value: T,
    val origin: ArtworkOrigin,
)
