/*
 * Holds one pending flag that runPending consumes, so several request calls before a run collapse
 * into a single admit.
 */
package link.roadio.riff.player.storage

import java.util.concurrent.atomic.AtomicBoolean

class WriterAdmission {
	private val requested = AtomicBoolean()
	val pending: Boolean get() = requested.get()
	fun request() = requested.set(true)

	fun runPending(admit: () -> Unit) {
		// getAndSet clears the flag atomically, so concurrent callers cannot both run admit for
		// the same request.
		if (!requested.getAndSet(false)) return
		try {
			admit()
		} catch (t: Exception) {
			// Keep the request pending so a later call retries it.
			request()
			throw t
		}
	}
}
