/*
 * Bundles the callbacks a library listener supplies; projection is a getter read on demand, and
 * onPlaybackCatalog does nothing unless given.
 */
package link.roadio.riff.player.library

data class PlayerLibraryObserver(
    val onLibrary: (PlayerLibraryModel) -> Unit,
    val onUnavailable: (String) -> Unit,
    val onIndexerStatus: (String) -> Unit,
    val onLoadingChanged: (Boolean) -> Unit,
    val projection: () -> PlayerLibraryProjection,
    val onSafListingBug: (SafListingNotice?) -> Unit,
    val onPlaybackCatalog: (PlayerPlaybackCatalog) -> Unit = {},
)
