/*
 * check throws CancellationException once the callback reports cancellation or the current thread
 * is interrupted.
 */
package link.roadio.cuetree

import java.util.concurrent.CancellationException

class Cancellation(private val cancelled: () -> Boolean = { false }) {
  fun check() {
    if (cancelled() || Thread.currentThread().isInterrupted)
      throw CancellationException()
  }
}
