/*
 * Builds a persisted manual or permanent-playlist queue from a hierarchy projection: it gathers
 * the queued media ids, flushes outgoing playback through the bridge, then hands everything to the
 * store. The selection check runs both before and after the flush, so a selection that changes
 * during the flush is rejected instead of materialized.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.PlayerStateStore
import link.roadio.riff.ui.BrowserItem
import link.roadio.riff.ui.ContentMode
import link.roadio.riff.ui.HierarchyQueueProjection
import link.roadio.riff.ui.mediaIdsInOrder
import link.roadio.riff.ui.rowId

@Throws(InterruptedException::class)
internal fun materializeManualQueue(
    store: PlayerStateStore,
    profileId: Int,
    projection: HierarchyQueueProjection,
    root: BrowserItem,
    contentMode: ContentMode,
    isCurrent: () -> Boolean = { true },
): PlaybackQueueSnapshot {
    val ids = projection.tracks.mediaIdsInOrder()
    // An empty projection fails with IllegalArgumentException before any playback is flushed.
    require(ids.isNotEmpty()) { "No playable tracks" }
    // Resume, title and source mapping apply only when all three hold: album context, audiobook
    // projection and audiobook content mode; a music album in audiobook mode gets none of them.
    val bookTitleContext = projection.albumContext && projection.audiobook && contentMode == ContentMode.AUDIOBOOK
    check(isCurrent()) { "Playback selection changed" }
    // A false result throws IllegalStateException before the store is touched.
    check(PlayerPlaybackBridge.flushForContextChange()) { "Unable to save outgoing playback" }
    check(isCurrent()) { "Playback selection changed" }
    // The selected row's own source binding wins, else the catalog's preferred binding for that
    // track id, else null when the root has no catalog; permanent playlists are never resumable.
    return store.materializeQueue(
        mediaIds = ids,
        kind = if (projection.permanentPlaylist) PlaybackQueueKind.PERMANENT_PLAYLIST else PlaybackQueueKind.MANUAL,
        playWhenReady = true,
        temporary = !projection.permanentPlaylist,
        initialOrdinal = projection.selectedQueueIndex,
        chosenBindingId = projection.tracks[projection.selectedQueueIndex].sourceBindingId
            ?: root.catalog?.preferredBinding(projection.tracks[projection.selectedQueueIndex].id),
        contextKey = projection.contextKey,
        albumContext = projection.albumContext,
        bookTitleContext = bookTitleContext,
        bookTitleName = projection.titleName.takeIf { bookTitleContext },
        bookTitleMembers = if (bookTitleContext) projection.sourceTracks.mediaIdsInOrder() else emptyList(),
        bookQueueOrdinals = if (bookTitleContext) {
            // Map each queued row to its position in the source track list, or -1 when absent.
            val sourceIndex = projection.sourceTracks.indices.associateBy { projection.sourceTracks.rowId(it) }
            // Example: source rows A, B, C and queued rows C, X give [2, -1].
            projection.tracks.indices.map { sourceIndex[projection.tracks.rowId(it)] ?: -1 }
        } else {
            emptyList()
        },
        audiobook = projection.audiobook,
        resume = projection.resume,
        profileId = profileId,
        requireCurrentProfile = true,
    )
}
