/*
 * Presents a prepared queue as a Media3 Timeline with exactly one period per window, both indexed
 * by occurrence position. Window and period fields are copied from the first entry of a per-index
 * child timeline, or from a placeholder when none is mapped, then overwritten with the queue
 * index. Navigation walks either plain index order or the prepared shuffle order, reaching each
 * occurrence's place in that order through its shuffleOrdinal.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.MaskingMediaSource
import link.roadio.riff.player.storage.PlaybackQueueOccurrence

@OptIn(UnstableApi::class)
internal class QueueTimeline(
    private val prepared: PreparedQueue,
    private val timelines: Map<Int, Timeline> = emptyMap(),
    private val metadata: Map<Int, MediaItem> = emptyMap(),
) : Timeline() {
    /**
     * A single shared object set as every window's manifest.
     */
    private val publication = Any()
    /**
     * Stands in for indices that have no mapped timeline; only its window 0 and period 0 are ever
     * read.
     */
    private val placeholder = MaskingMediaSource.PlaceholderTimeline(MediaItem.EMPTY)

    private fun child(index: Int): Timeline = timelines[index] ?: placeholder

    override fun getWindowCount(): Int = prepared.occurrences.size

    override fun getPeriodCount(): Int = windowCount

    /**
     * Period uids are the Int indices themselves, so a non-Int uid, or uid 3 with only 2 periods,
     * yields INDEX_UNSET.
     */
    override fun getIndexOfPeriod(uid: Any): Int =
        (uid as? Int)?.takeIf { it in 0 until periodCount } ?: C.INDEX_UNSET

    override fun getUidOfPeriod(periodIndex: Int): Any {
        require(periodIndex in 0 until periodCount)
        return periodIndex
    }

    override fun getWindow(windowIndex: Int, window: Window, defaultPositionProjectionUs: Long): Window {
        // Takes durations and flags from the child's first window; the index fields are then
        // overwritten so windows map one-to-one onto periods.
        child(windowIndex).getWindow(0, window, defaultPositionProjectionUs)
        window.uid = windowIndex
        window.manifest = publication
        window.firstPeriodIndex = windowIndex
        window.lastPeriodIndex = windowIndex
        window.mediaItem = metadata[windowIndex] ?: MediaItem.EMPTY
        return window
    }

    override fun getPeriod(periodIndex: Int, period: Period, setIds: Boolean): Period {
        child(periodIndex).getPeriod(0, period, setIds)
        period.windowIndex = periodIndex
        if (setIds) {
            period.id = periodIndex
            period.uid = periodIndex
        }
        return period
    }

    override fun getFirstWindowIndex(shuffleModeEnabled: Boolean): Int = when {
        isEmpty -> C.INDEX_UNSET
        // Throws if shuffleOrder is empty while occurrences is not.
        shuffleModeEnabled -> prepared.shuffleOrder.first()
        else -> 0
    }

    override fun getLastWindowIndex(shuffleModeEnabled: Boolean): Int = when {
        isEmpty -> C.INDEX_UNSET
        shuffleModeEnabled -> prepared.shuffleOrder.last()
        else -> windowCount - 1
    }

    override fun getNextWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean) =
        adjacent(windowIndex, repeatMode, shuffleModeEnabled, 1)

    override fun getPreviousWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean) =
        adjacent(windowIndex, repeatMode, shuffleModeEnabled, -1)

    /**
     * Example without shuffle: index 4 of 5, direction 1, gives candidate 5, which becomes 0 under
     * REPEAT_MODE_ALL and INDEX_UNSET otherwise.
     */
    private fun adjacent(index: Int, repeatMode: Int, shuffle: Boolean, direction: Int): Int {
        require(index in 0 until windowCount)
        if (repeatMode == Player.REPEAT_MODE_ONE) return index
        // With shuffle, the step is taken in shuffle-position space and then mapped back to a
        // window index through shuffleOrder.
        val candidate = (if (shuffle) prepared.occurrences[index].shuffleOrdinal else index) + direction
        return when {
            candidate < 0 || candidate >= windowCount -> when (repeatMode) {
                Player.REPEAT_MODE_ALL -> if (direction > 0) getFirstWindowIndex(shuffle) else getLastWindowIndex(shuffle)
                else -> C.INDEX_UNSET
            }
            shuffle -> prepared.shuffleOrder[candidate]
            else -> candidate
        }
    }
}
