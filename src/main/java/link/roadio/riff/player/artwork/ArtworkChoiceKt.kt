/*
 * Picks artwork by priority: embedded image, else a lone directory image, else null with default
 * origin.
 */
@file:JvmName("ArtworkChoiceKt")

package link.roadio.riff.player.artwork

import link.roadio.riff.ui.ArtworkOrigin

internal fun <T> chooseArtwork(
    embedded: T?,
    directoryImages: List<T>,
): ArtworkChoice<T?> = when {
    embedded != null -> ArtworkChoice(embedded, ArtworkOrigin.EMBEDDED)
    // Two or more directory images fall through to default.
    directoryImages.size == 1 -> ArtworkChoice(directoryImages.single(), ArtworkOrigin.DIRECTORY)
    else -> ArtworkChoice(null, ArtworkOrigin.DEFAULT)
}
