/*
 * Supplies elapsed realtime, which keeps counting through deep sleep, as the playback clock.
 */
package link.roadio.riff.player.playback

import android.os.SystemClock

internal object PlaybackClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
