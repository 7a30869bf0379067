/*
 * Decides when a playback checkpoint is due, by elapsed time while playing or immediately after a
 * manipulation.
 */
package link.roadio.riff.player.playback

class CheckpointCadence(initialElapsedMs: Long) {
    private var lastSendMs = initialElapsedMs
    private var retry = false

    fun manipulated() {
        retry = true
    }

    fun due(nowMs: Long, playing: Boolean, audiobook: Boolean = false): Boolean {
        val interval = if (audiobook) BOOK_INTERVAL_MS else MUSIC_INTERVAL_MS
        // A pending retry overrides the interval and playing state, e.g. a book at 16 s since last
        // send is due, music is not.
        return retry || (playing && (nowMs - lastSendMs) >= interval)
    }

    fun submitted(nowMs: Long) {
        lastSendMs = nowMs
        retry = false
    }

    fun cancel() {
        retry = false
    }

    companion object {
        const val MUSIC_INTERVAL_MS = 45_000L
        const val BOOK_INTERVAL_MS = 15_000L
    }
}
