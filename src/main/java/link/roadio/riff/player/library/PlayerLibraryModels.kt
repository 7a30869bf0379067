/*
 * Pairs the music and audiobook library models. forMode returns the audiobook model only for
 * AUDIOBOOK and returns music for every other mode.
 */
package link.roadio.riff.player.library

import link.roadio.riff.player.storage.StoredContentMode

data class PlayerLibraryModels(
    val music: PlayerLibraryModel,
    val audiobook: PlayerLibraryModel,
) {
    fun forMode(mode: StoredContentMode): PlayerLibraryModel =
        if (mode == StoredContentMode.AUDIOBOOK) audiobook else music
}
