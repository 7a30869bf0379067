/*
 * Picks per-item ReplayGain values for a queue, then turns one canonical fixed-point gain into the
 * gain applied for a target, giving 0 for the ZERO target or a missing gain and throwing on Int
 * overflow.
 */
package link.roadio.riff.player.playback

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.player.core.settings.PlayerReplayGainTarget
import link.roadio.riff.player.library.PlayerReplayGainValue

/**
 * ReplayGain selector. Album gain is used only when every item in the queue
 * exposes the same album gain; heterogeneous album-shuffled playlists therefore
 * degrade to track gain for the whole queue.
 * The returned map is keyed by [MediaId].
 */
internal fun selectReplayGainQ8ByMediaId(
    queueMediaIds: List<MediaId>,
    gainsByMediaId: Map<MediaId, PlayerReplayGainValue>,
): Map<MediaId, Short> {
    // With no gains at all, nothing is selected, even for a non-empty queue.
    if (gainsByMediaId.isEmpty()) return emptyMap()

    val albumGains = queueMediaIds.map { mediaId -> gainsByMediaId[mediaId]?.albumGainQ8 }
    // Null for an empty queue, any missing album gain, or differing values: album gains [-512,
    // -512] give -512, [-512, -300] give null.
    val homogeneousAlbumGain = albumGains
        .takeIf { gains -> gains.isNotEmpty() && gains.none { gain -> gain == null } }
        ?.filterNotNull()
        ?.distinct()
        ?.singleOrNull()

    return buildMap {
        // Repeated IDs are written once, and items with neither album nor track gain get no entry.
        queueMediaIds.distinct().forEach { mediaId ->
            val gain = homogeneousAlbumGain ?: gainsByMediaId[mediaId]?.trackGainQ8
            if (gain != null) put(mediaId, gain)
        }
    }
}

/** Exact fixed-point gain for one source: its canonical gain plus the target's canonical offset. */
internal fun effectiveGainQ8(
    canonicalGainQ8: Int?,
    target: PlayerReplayGainTarget,
): Int = when (target) {
    // The ZERO target applies no gain.
    PlayerReplayGainTarget.ZERO -> 0
    else ->
        canonicalGainQ8?.let { gain -> Math.addExact(gain, requireNotNull(target.canonicalOffsetQ8)) } ?: 0
}
