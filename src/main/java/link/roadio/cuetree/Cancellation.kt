/*
 * check throws CancellationException once the callback reports cancellation or the current thread
 * is interrupted.
 */
package link.roadio.cuetree

import java.util.concurrent.CancellationException

class Cancellation(private val cancelled: () -> Boolean = { false }) {
  val isCancelled: Boolean get() = cancelled() || Thread.currentThread().isInterrupted

  fun check() {
    if (cancelled() || Thread.currentThread().isInterrupted)
      throw CancellationException()
  }
}
