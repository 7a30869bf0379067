/*
 * Each measure reads the injected nanosecond clock before and after its call, so tests can supply
 * a fake clock.
 */
package link.roadio.riff.indexer.android.level2

import android.os.SystemClock

/** Sums the time spent in measured calls and records the first start and the last finish. */
internal class DecoderCallClock(val now: () -> Long = SystemClock::elapsedRealtimeNanos) {
  /**
   * -1 means nothing has been measured yet; the first measure call sets it.
   */
  var started = -1L
  var finished = 0L
  var elapsed = 0L

  inline fun <T> measure(call: () -> T): T {
    val before = now()
    if (started < 0) started = before
    return call().also {
      finished = now()
      elapsed += finished - before
    }
  }
}
