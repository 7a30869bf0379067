/*
 * Runs a load function on a worker executor and delivers the result on a receiver executor.
 * Requests arriving during a load replace the pending key. At most one worker loop runs at a time.
 * Results are delivered only if isCurrent still accepts their key at delivery time.
 */
package link.roadio.riff.player.library

import java.util.concurrent.Executor

internal class LatestSnapshotLoader<K : Any, V>(
    private val worker: Executor,
    private val receiver: Executor,
    private val load: (K) -> V,
    private val isCurrent: (K) -> Boolean,
    private val receive: (K, Result<V>) -> Unit,
) {
    /**
     * Shared between callers and the worker; only read or written under the instance lock.
     */
    private var pending: K? = null
    private var running = false

    fun request(key: K) {
        synchronized(this) {
            pending = key
            if (running) return
            running = true
        }
        // Only the latest pending key is loaded; older requests are overwritten while a load runs.
        worker.execute {
            while (true) {
                val nextKey = synchronized(this) {
                    // Claims the pending key and clears it in one locked step; with nothing left,
                    // running is reset so the next request starts a new loop.
                    pending.also { pending = null } ?: run {
                        running = false
                        return@execute
                    }
                }
                // Failures are captured and delivered as a failed Result, so the loop keeps
                // running.
                val result = runCatching { load(nextKey) }
                receiver.execute {
                    if (isCurrent(nextKey)) receive(nextKey, result)
                }
            }
        }
    }
}
