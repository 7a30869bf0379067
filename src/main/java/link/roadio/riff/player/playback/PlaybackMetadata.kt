/*
 * Shared extras keys and the media item id scheme that tie player items back to queue revisions,
 * occurrences, bindings and media identities.
 */
package link.roadio.riff.player.playback

object PlaybackMetadata {
    const val EXTRA_BINDING_ID = "link.roadio.riff.extra.BINDING_ID"
    const val EXTRA_OCCURRENCE_ID = "link.roadio.riff.extra.OCCURRENCE_ID"
    const val EXTRA_QUEUE_REVISION_ID = "link.roadio.riff.extra.QUEUE_REVISION_ID"
    const val EXTRA_MEDIA_ID_HIGH = "link.roadio.riff.extra.MEDIA_ID_HIGH"
    const val EXTRA_MEDIA_ID_LOW = "link.roadio.riff.extra.MEDIA_ID_LOW"
    const val EXTRA_MEDIA_ID_LOW_PRESENT = "link.roadio.riff.extra.MEDIA_ID_LOW_PRESENT"
    const val URI_SCHEME = "riff-occurrence"

    /**
     * The occurrence id is read as unsigned before hex formatting, so 255 gives
     * "riff-occurrence:ff" and a negative id gives 16 hex digits instead of a minus sign.
     */
    fun mediaItemId(occurrenceId: Long): String = "$URI_SCHEME:${occurrenceId.toULong().toString(16)}"
}
