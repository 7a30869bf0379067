/*
 * Supplies the milliseconds elapsed since boot, including deep sleep, as a plain () -> Long
 * function.
 */
package link.roadio.riff.indexer.android.cuetree

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
