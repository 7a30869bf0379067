/*
 * A zero-argument singleton callable returning SystemClock.elapsedRealtimeNanos, a monotonic clock
 * that keeps counting through deep sleep.
 */
package link.roadio.riff.player.library

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ScanJournalClock : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtimeNanos",
    "elapsedRealtimeNanos()J",
    0,
), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
