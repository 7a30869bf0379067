/*
 * Describes how the library is presented: a content mode defaulting to MUSIC and audiobook
 * overrides keyed by string, empty by default.
 */
package link.roadio.riff.player.library

import link.roadio.riff.player.storage.StoredAudiobookOverride
import link.roadio.riff.player.storage.StoredContentMode

data class PlayerLibraryProjection(
    val contentMode: StoredContentMode = StoredContentMode.MUSIC,
    val audiobookOverrides: Map<String, StoredAudiobookOverride> = emptyMap(),
)
