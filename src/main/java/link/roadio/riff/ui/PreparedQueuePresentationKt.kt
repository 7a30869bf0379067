/*
 * Turns a playback queue snapshot into a PreparedQueuePresentation. It keeps the ordered media ids
 * and the checkpoint's position among them. The checkpoint's track is found by its catalog
 * position when the queue's context is shown, and otherwise by media id.
 */
@file:JvmName("PreparedQueuePresentationKt")

package link.roadio.riff.ui

import link.roadio.riff.player.storage.PlaybackQueueKind
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.catalogContext
import link.roadio.riff.player.storage.catalogOrdinal

// Resolves the checkpoint track from the queue context first, then from the catalog or the available tracks.
internal fun prepareQueuePresentation(
    root: BrowserItem,
    availableTracks: List<BrowserItem>,
    queue: PlaybackQueueSnapshot,
    contextTracks: List<BrowserItem>? = null,
): PreparedQueuePresentation {
    val occurrences = queue.orderedOccurrences()
    // If the checkpoint is missing from the occurrences, this gives -1, which is raised to 0 so
    // the first occurrence is used. An empty queue leaves both checkpoint and track null.
    val safeCheckpointIndex = occurrences
        .indexOfFirst { it.occurrenceId == queue.checkpoint.occurrenceId }
        .coerceAtLeast(0)
    val checkpoint = occurrences.getOrNull(safeCheckpointIndex)
    // A permanent playlist without book-title context skips the lookup by position and goes
    // straight to the search by media id.
    val contextVisible = queue.bookTitleContext ||
        queue.kind != PlaybackQueueKind.PERMANENT_PLAYLIST
    val track = checkpoint
        ?.takeIf { contextVisible }
        ?.let { occurrence ->
            val presentedCatalogOrdinal = queue.catalogOrdinal(occurrence.ordinal)
            if (contextTracks == null) {
                queueTrackForOccurrence(
                    root = root,
                    contextKey = queue.catalogContext,
                    ordinal = presentedCatalogOrdinal,
                    mediaId = occurrence.mediaId,
                )
            } else {
                // An ordinal out of range or a different media id at that position gives null.
                // That null falls through to searching root's catalog, and then availableTracks,
                // by media id.
                contextTracks
                    .getOrNull(presentedCatalogOrdinal)
                    ?.takeIf { it.mediaId == occurrence.mediaId }
            }
        }
        ?: checkpoint?.mediaId?.let { mediaId ->
            root.catalog?.track(mediaId)
                ?: availableTracks.firstOrNull { it.mediaId == mediaId }
        }

    return PreparedQueuePresentation(
        mediaIds = occurrences.map { it.mediaId },
        index = safeCheckpointIndex,
        track = track,
    )
}
