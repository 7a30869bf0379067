/*
 * Derives the catalog context and positions from queue snapshots. Book-title contexts remap
 * ordinals and give -1 when the ordinal is out of range.
 */
package link.roadio.riff.player.storage

internal val PlaybackQueueSnapshot.catalogContext: String?
  get() =
      contextKey.takeIf {
        bookTitleContext || kind != PlaybackQueueKind.PERMANENT_PLAYLIST
      }

internal fun PlaybackQueueSnapshot.catalogOrdinal(ordinal: Int): Int =
    if (bookTitleContext) bookQueueOrdinals.getOrNull(ordinal) ?: -1 else ordinal
