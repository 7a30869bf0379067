/*
 * Stores a MediaId as three separate bundle entries so that it can travel in media item extras.
 */
package link.roadio.riff.player.playback

import android.os.Bundle
import link.roadio.riff.indexer.core.media.MediaId

fun Bundle.putMediaId(mediaId: MediaId) {
    putLong(PlaybackMetadata.EXTRA_MEDIA_ID_HIGH, mediaId.high)
    putLong(PlaybackMetadata.EXTRA_MEDIA_ID_LOW, mediaId.low)
    putBoolean(PlaybackMetadata.EXTRA_MEDIA_ID_LOW_PRESENT, mediaId.lowPresent)
}

/**
 * Returns null for a null bundle or when any of the three keys is missing, so a partial write
 * never yields a MediaId built from Bundle's zero or false defaults.
 */
fun Bundle?.mediaIdOrNull(): MediaId? {
    if (this == null ||
        !containsKey(PlaybackMetadata.EXTRA_MEDIA_ID_HIGH) ||
        !containsKey(PlaybackMetadata.EXTRA_MEDIA_ID_LOW) ||
        !containsKey(PlaybackMetadata.EXTRA_MEDIA_ID_LOW_PRESENT)
    ) return null
    return MediaId(
        high = getLong(PlaybackMetadata.EXTRA_MEDIA_ID_HIGH),
        low = getLong(PlaybackMetadata.EXTRA_MEDIA_ID_LOW),
        lowPresent = getBoolean(PlaybackMetadata.EXTRA_MEDIA_ID_LOW_PRESENT),
    )
}
