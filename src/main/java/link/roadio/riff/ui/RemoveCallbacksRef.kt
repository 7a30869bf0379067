/*
 * Adapts a Handler into a function that cancels a pending runnable.
 */
package link.roadio.riff.ui

import android.os.Handler

private class RemoveCallbacksRef(
    private val handler: Handler
) : (Runnable) -> Unit {
    override fun invoke(runnable: Runnable) = handler.removeCallbacks(runnable)
}
