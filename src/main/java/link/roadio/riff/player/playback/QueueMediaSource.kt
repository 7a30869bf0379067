/*
 * Plays a prepared queue as one composite source in which every queue item is its own window and
 * period, keyed by its integer index. A child source for an item is built lazily in createPeriod
 * and released once its last period is released. Child timelines and item metadata are cached in
 * insertion-ordered maps capped at 128 entries. Every change goes through publish, which snapshots
 * those maps into a new QueueTimeline and hands it to the player. updateBinding may be called from
 * any thread, but its work is posted to the handler captured in prepareSourceInternal, so the maps
 * are changed on that looper.
 */
package link.roadio.riff.player.playback

import android.os.Handler
import android.os.Looper

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.MaskingMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.upstream.Allocator

import java.util.IdentityHashMap

@androidx.media3.common.util.UnstableApi
internal class QueueMediaSource(
    private val prepared: PreparedQueue,
    private val factory: MediaSource.Factory,
) : CompositeMediaSource<Int>() {
    /**
     * periods counts the live periods created from source; when it drops to zero the child is
     * released and removed from children.
     */
    private data class Child(val source: MaskingMediaSource, var periods: Int = 0)

    private val children = mutableMapOf<Int, Child>()
    /**
     * Identity keys map each period handed out back to the index whose child created it,
     * regardless of how MediaPeriod defines equals.
     */
    private val periods = IdentityHashMap<MediaPeriod, Int>()
    private val timelines = mutableMapOf<Int, Timeline>()
    private val metadata = mutableMapOf<Int, MediaItem>()
    /**
     * Artwork is kept for at most one index; publish lays it over metadata, so the cached entries
     * carry no artwork bytes.
     */
    private var currentCover: Pair<Int, MediaItem>? = null
    /**
     * Volatile because updateBinding reads it from other threads; it is null before preparation
     * and after release, and updates made then are dropped.
     */
    @Volatile private var handler: Handler? = null
    override fun getMediaItem() = MediaItem.EMPTY
    /**
     * Until a child reports, every window uses the placeholder timeline and only the start item
     * has metadata; an out-of-range startIndex gives no metadata at all.
     */
    override fun getInitialTimeline() =
        QueueTimeline(prepared, metadata = prepared.items.getOrNull(prepared.startIndex)?.let { mapOf(prepared.startIndex to it) }.orEmpty())

    override fun prepareSourceInternal(transferListener: TransferListener?) {
        super.prepareSourceInternal(transferListener)
        handler = Handler(checkNotNull(Looper.myLooper()))
        publish()
    }

    /**
     * Child id, window index and queue index are the same number, since every child has exactly
     * one window.
     */
    override fun getWindowIndexForChildWindowIndex(childSourceId: Int, windowIndex: Int) = childSourceId
    override fun getMediaPeriodIdForChildMediaPeriodId(childSourceId: Int, mediaPeriodId: MediaPeriodId) =
        mediaPeriodId.copyWithPeriodUid(childSourceId)

    override fun createPeriod(id: MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        // The outer period uid is the queue index, as QueueTimeline sets it.
        val occurrenceIndex = id.periodUid as Int
        require(occurrenceIndex in prepared.items.indices)
        // startPositionUs is relative to the period as last published, so baseline adds that
        // period's positionInWindowUs to get a window position, and local subtracts the child's
        // current offset. For example, a published offset of 0 and a child now reporting 500 turn
        // a start of 2000 into 1500.
        val baseline = timelines[occurrenceIndex]?.getPeriod(0, Timeline.Period())?.positionInWindowUs ?: 0L
        val target = startPositionUs + baseline
        val child = children.getOrPut(occurrenceIndex) {
            // The true argument makes the masking source prepare its child lazily.
            Child(MaskingMediaSource(factory.createMediaSource(prepared.items[occurrenceIndex]), true))
                .also { prepareChildSource(occurrenceIndex, it.source) }
        }
        val local = target - child.source.timeline.getPeriod(0, Timeline.Period()).positionInWindowUs
        child.periods++
        return child.source
            .createPeriod(id.copyWithPeriodUid(child.source.timeline.getUidOfPeriod(0)), allocator, local)
            .also { periods[it] = occurrenceIndex }
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // Throws if the period was not created here or was already released.
        val index = checkNotNull(periods.remove(mediaPeriod))
        val child = children.getValue(index)
        child.source.releasePeriod(mediaPeriod)
        if (--child.periods == 0) { releaseChildSource(index); children.remove(index) }
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Int, mediaSource: MediaSource, newTimeline: Timeline) {
        // Each queue item must have one window and one period; anything else throws.
        require(newTimeline.windowCount == 1 && newTimeline.periodCount == 1)
        // putIfAbsent keeps any binding already set by updateBinding.
        metadata.putIfAbsent(childSourceId, prepared.items[childSourceId])
        while (metadata.size > 128) metadata.remove(metadata.keys.first())
        // Removing before putting moves the key to the newest position, so the eviction below
        // drops the timeline refreshed longest ago.
        timelines.remove(childSourceId); timelines[childSourceId] = newTimeline
        while (timelines.size > 128) timelines.remove(timelines.keys.first())
        publish()
    }

    fun updateBinding(index: Int, item: MediaItem, artwork: ByteArray? = null) {
        handler?.post {
            metadata.remove(index); metadata[index] = item
            // A null artwork clears the cover, even one set earlier for another index.
            currentCover = artwork?.let {
                index to item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
                    .setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()).build()
            }
            while (metadata.size > 128) metadata.remove(metadata.keys.first())
            publish()
        }
    }

    /**
     * The maps are copied so the published timeline does not see later changes.
     */
    private fun publish() = refreshSourceInfo(QueueTimeline(
        prepared, timelines.toMap(), metadata.toMutableMap().apply { currentCover?.let { put(it.first, it.second) }},
    ))

    override fun releaseSourceInternal() {
        // Pending posted updates are removed so none of them publishes after release.
        handler?.removeCallbacksAndMessages(null); handler = null
        super.releaseSourceInternal(); children.clear(); periods.clear(); timelines.clear(); metadata.clear(); currentCover = null
    }

    override fun isSingleWindow() = false
}
