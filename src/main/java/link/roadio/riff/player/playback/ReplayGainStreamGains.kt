/*
 * Keeps replay gains for each stream under one lock. register links a stream's output offset to
 * the gain selected for its media id, and activate makes the gain for an offset current. active
 * reports that gain adjusted for the target, along with revision counters so readers can tell when
 * the active stream or the target has changed.
 */
package link.roadio.riff.player.playback

import androidx.media3.common.util.UnstableApi
import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.library.PlayerReplayGainValue

@UnstableApi
class ReplayGainStreamGains {
  /**
   * Kept in insertion order so the oldest entry can be evicted; a null value marks a stream with
   * no selected gain.
   */
  private val gainByOffset = LinkedHashMap<Long, Int?>()
  private val lock = Any()
  private var gainsByMediaId: Map<MediaId, PlayerReplayGainValue> = emptyMap()
  private var queueMediaIds: List<MediaId> = emptyList()
  private var selectedGainByMediaId: Map<MediaId, Short> = emptyMap()
  private var target = PlayerReplayGainTarget.LUFS_23
  private var activeRevision = 0L
  private var targetRevision = 0L
  private var activeCanonicalGainQ8: Int? = null

  fun replace(values: Map<MediaId, PlayerReplayGainValue>): Unit = synchronized(lock) {
    gainsByMediaId = values
    // Offsets already registered keep their earlier gains; only later registrations get the new
    // values.
    selectQueueGains()
  }

  fun setQueue(mediaIds: List<MediaId>): Unit = synchronized(lock) {
    queueMediaIds = mediaIds
    selectQueueGains()
    // Offsets from the previous queue are dropped, and activate(null) resolves to the private Int?
    // overload, which clears the active gain.
    gainByOffset.clear()
    activate(null)
  }

  fun setTarget(nextTarget: PlayerReplayGainTarget): Unit = synchronized(lock) {
    if (target != nextTarget) {
      target = nextTarget
      // Incremented only when the target actually changes, so repeating the same target does not
      // count as a change.
      targetRevision += 1
    }
  }

  fun register(positionOffsetUs: Long, mediaId: MediaId?): Unit = synchronized(lock) {
    val gain = mediaId?.let(selectedGainByMediaId::get)?.toInt()
    // Re-inserting moves the offset to the end, so the oldest offsets are evicted first.
    gainByOffset.remove(positionOffsetUs)
    gainByOffset[positionOffsetUs] = gain
    while (gainByOffset.size > MAX_REGISTERED_STREAMS) {
      // For example, registering a 33rd distinct offset evicts the first one registered.
      gainByOffset.remove(gainByOffset.keys.first())
    }
  }

  fun activate(positionOffsetUs: Long): Unit = synchronized(lock) {
    // Offsets not yet registered represent untagged streams; unknown is not assumed to be zero.
    activate(gainByOffset[positionOffsetUs])
  }

  fun active(): ReplayGainActiveStream = synchronized(lock) {
    ReplayGainActiveStream(
      activeRevision,
      targetRevision,
      effectiveGainQ8(activeCanonicalGainQ8, target),
    )
  }

  fun clearOffsets(): Unit = synchronized(lock) {
    gainByOffset.clear()
    activate(null)
  }

  private fun selectQueueGains() {
    selectedGainByMediaId = selectReplayGainQ8ByMediaId(queueMediaIds, gainsByMediaId)
  }

  private fun activate(gain: Int?) {
    activeRevision += 1
    activeCanonicalGainQ8 = gain
  }

  private companion object {
    const val MAX_REGISTERED_STREAMS = 32
  }
}
