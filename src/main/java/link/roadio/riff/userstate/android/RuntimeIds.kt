/*
 * Builds hex identifiers tied to the current process run. epoch gives one fixed value per domain,
 * while reference also mixes in a process-wide counter and the caller's fields, so every call
 * yields a distinct value.
 */
package link.roadio.riff.userstate.android

import android.app.Application
import android.os.Process
import link.roadio.riff.userstate.ContentIds
import link.roadio.riff.userstate.contentHex
import java.util.concurrent.atomic.AtomicLong

/** Runtime continuity is limited to one OS process incarnation. */
object RuntimeIds {
    /**
     * Computed once, on first use, from the process name, pid and process start time.
     */
    private val incarnation by lazy {
        val ids = ContentIds()
        ids.id("process-incarnation") {
            text(Application.getProcessName())
            int(Process.myPid())
            long(Process.getStartElapsedRealtime()) // CLOCK_BOOTTIME
        }
    }
    private val ordinal = AtomicLong()

    fun epoch(domain: String): String = contentHex(
        ContentIds().id(domain) { long(incarnation) },
    )

    fun reference(domain: String, fields: List<String>): String = contentHex(
        ContentIds().id(domain) {
            long(incarnation)
            // The counter starts at 0, so the first reference uses 1; overflow throws
            // ArithmeticException instead of wrapping.
            long(ordinal.updateAndGet { Math.addExact(it, 1L) })
            // Writing the count first makes the number of fields part of the identifier input.
            int(fields.size)
            for (field in fields) text(field)
        },
    )

}
