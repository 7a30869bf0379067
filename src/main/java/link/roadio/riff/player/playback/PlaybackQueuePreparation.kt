/*
 * Builds a PreparedQueue from a stored queue snapshot without reading the catalog up front. The
 * occurrences are fixed in order first, then a CatalogRecordList turns each ordinal into a
 * PlannedOccurrence through a catalog lookup when that ordinal is asked for. The
 * occurrenceId-keyed map given to the execution plan and the exposed MediaItem list are both views
 * over those same records. Occurrence IDs become ordinals through the snapshot's navigation when
 * it has one, and otherwise through a QueueOccurrenceIndex that is built lazily.
 */
package link.roadio.riff.player.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.util.AbstractMap.SimpleImmutableEntry
import java.util.concurrent.CancellationException
import link.roadio.riff.player.library.PlayerPlaybackCatalog
import link.roadio.riff.player.storage.PlaybackQueueOccurrence
import link.roadio.riff.player.storage.PlaybackQueueSnapshot
import link.roadio.riff.player.storage.catalogContext
import link.roadio.riff.player.storage.catalogOrdinal
import link.roadio.riff.ui.PlaybackSourceRef
import link.roadio.riff.userstate.BoundedReadList

internal fun prepareQueue(
    queue: PlaybackQueueSnapshot,
    model: PlayerPlaybackCatalog,
    currentCatalog: () -> PlayerPlaybackCatalog = { model },
): PreparedQueue {
    // Without navigation, occurrences are expected in ordinal order.
    val occurrences = if (
        queue.navigation == null &&
        queue.occurrences.withIndex().any { (index, occurrence) ->
            index != occurrence.ordinal
        }
    ) {
        queue.occurrences.sortedBy { it.ordinal }
    } else {
        queue.occurrences
    }
    val fallbackIndex = lazy { QueueOccurrenceIndex(occurrences) }
    // currentCatalog is called on every get, and it defaults to the model passed in.
    val records = CatalogRecordList(occurrences.size, currentCatalog) { owner, ordinal ->
        val occurrence = occurrences[ordinal]
        // Checking for interrupt before each lookup turns thread interruption into a
        // CancellationException.
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
        val catalog = owner.lookup(
            mediaId = occurrence.mediaId,
            contextKey = queue.catalogContext,
            ordinal = queue.catalogOrdinal(occurrence.ordinal),
        )
        val row = catalog.row
        // When the catalog has no row, the title falls back to a fixed label and artist and album
        // become empty strings.
        PlannedOccurrence(
            queueRevisionId = queue.revisionId,
            occurrence = occurrence,
            sources = queue.preferredSources(
                occurrence = occurrence,
                sources = catalog.sources,
                albumBindingId = catalog.contextBindingId,
            ),
            title = row?.label ?: "Unknown track",
            artist = row?.artist.orEmpty(),
            album = row?.album.orEmpty(),
            audiobook = row?.audiobook,
            chapters = catalog.chapters,
        )
    }
    // Iterating the entries reads every record, so walking the whole map triggers a lookup for
    // each occurrence.
    val planned = object : AbstractMap<Long, PlannedOccurrence>() {
        override val size: Int get() = occurrences.size

        override val entries: Set<Map.Entry<Long, PlannedOccurrence>>
            get() = object : AbstractSet<Map.Entry<Long, PlannedOccurrence>>() {
                override val size: Int get() = occurrences.size
                override fun iterator(): Iterator<Map.Entry<Long, PlannedOccurrence>> =
                    occurrences.indices.asSequence()
                        .map { index ->
                            SimpleImmutableEntry(
                                occurrences[index].occurrenceId,
                                records[index],
                            )
                        }
                        .iterator()
            }

        // An ID that cannot be resolved to an ordinal gives null instead of an exception.
        override fun get(key: Long): PlannedOccurrence? =
            queue.queueOrdinal(fallbackIndex, key)?.let(records::get)
    }
    // Inverts the shuffle positions so that order[shuffleOrdinal] = ordinal. For example, shuffle
    // ordinals 2,0,1 for ordinals 0,1,2 give [1,2,0]. A shuffle ordinal out of range throws.
    val shuffleOrder = lazy {
        IntArray(occurrences.size).also { order ->
            occurrences.forEach { occurrence ->
                order[occurrence.shuffleOrdinal] = occurrence.ordinal
            }
        }
    }
    // Navigation wins when present, so shuffleOrder is only built when this fallback is first
    // used.
    val shuffleOrdinals = BoundedReadList(occurrences.size) { shuffleOrdinal ->
        queue.navigation?.shuffled(shuffleOrdinal)
            ?: shuffleOrder.value[shuffleOrdinal]
    }
    val plan = QueueExecutionPlan(queue, planned)
    val exposed = object : AbstractList<MediaItem>() {
        override val size: Int get() = occurrences.size
        override fun get(index: Int): MediaItem = records[index].mediaItem()
    }
    // Playback starts at 0 when the checkpoint has no occurrence or its ID does not resolve.
    val start = queue.checkpoint.occurrenceId?.let { queue.queueOrdinal(fallbackIndex, it) } ?: 0
    return PreparedQueue(
        plan = plan,
        occurrences = occurrences,
        items = exposed,
        startIndex = start,
        shuffleOrder = shuffleOrdinals,
    )
}

private fun PlaybackQueueSnapshot.queueOrdinal(
    lazyIndex: Lazy<QueueOccurrenceIndex>,
    occurrenceId: Long,
): Int? {
    val navigation = navigation ?: return lazyIndex.value.get(occurrenceId)
    return navigation.ordinal(occurrenceId)
}

private fun PlaybackQueueSnapshot.preferredSources(
    occurrence: PlaybackQueueOccurrence,
    sources: List<PlaybackSourceRef>,
    albumBindingId: Long?,
): List<PlaybackSourceRef> {
    // The checkpoint's chosen binding applies only to the checkpointed occurrence; every other
    // occurrence prefers the album binding.
    val preferred = checkpoint.chosenBindingId
        ?.takeIf { checkpoint.occurrenceId == occurrence.occurrenceId }
        ?: albumBindingId
    // false sorts before true, so matching sources move to the front while the rest keep their
    // order. For example, bindings [5,7,9] with preferred 7 give [7,5,9].
    return if (preferred == null) sources else sources.sortedBy { it.bindingId != preferred }
}

private fun PlannedOccurrence.mediaItem(): MediaItem {
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle(album)
        .setExtras(metadataExtras(this, null))
        .build()
    val transport = Uri.Builder()
        .scheme("riff-occurrence")
        .authority(queueRevisionId.toString())
        .appendPath(occurrence.occurrenceId.toString())
        .build()
    // Clipping bounds come from the first source; with no sources, or null bounds, nothing is set.
    val clipping = MediaItem.ClippingConfiguration.Builder().apply {
        sources.firstOrNull()?.beginUs?.let(::setStartPositionUs)
        sources.firstOrNull()?.endUs?.let(::setEndPositionUs)
    }.build()
    // Every source must share the first source's bounds or an IllegalArgumentException is thrown;
    // an empty list passes.
    require(
        sources.all {
            it.beginUs == sources.firstOrNull()?.beginUs && it.endUs == sources.firstOrNull()?.endUs
        },
    )
    return MediaItem.Builder()
        .setMediaId(PlaybackMetadata.mediaItemId(occurrence.occurrenceId))
        .setUri(transport)
        .setClippingConfiguration(clipping)
        .setMediaMetadata(metadata)
        .build()
}

/**
 * BINDING_ID is written only when bindingId is non-null, and mediaItem passes null.
 */
internal fun metadataExtras(planned: PlannedOccurrence, bindingId: Long?): Bundle =
    Bundle().apply {
        putLong("link.roadio.riff.extra.QUEUE_REVISION_ID", planned.queueRevisionId)
        putLong("link.roadio.riff.extra.OCCURRENCE_ID", planned.occurrence.occurrenceId)
        putMediaId(planned.occurrence.mediaId)
        if (bindingId != null) {
            putLong("link.roadio.riff.extra.BINDING_ID", bindingId)
        }
    }
