/*
 * Keeps process-wide startup timing: begin stores the entry uptime, mark records each named
 * milestone once and logs its offset from entry, and dump prints the entry time and every
 * milestone.
 */
package link.roadio.riff

import android.os.SystemClock
import android.util.Log
import java.io.PrintWriter
import java.util.concurrent.ConcurrentHashMap

object StartupTrace {
    private var entry = 0L
    private val milestones = ConcurrentHashMap<String, Long>()
    fun begin(process: String) {
        entry = SystemClock.elapsedRealtime()
        Log.i("RiffStartup", "application_entry uptime_ms=$entry process=$process")
    }
    fun mark(event: String, details: String = "") {
        val now = SystemClock.elapsedRealtime()
        // Only the first mark of an event is kept and logged; a repeat returns without output.
        if (milestones.putIfAbsent(event, now) != null) return
        Log.i("RiffStartup", "$event elapsed_ms=${now - entry} uptime_ms=$now $details")
    }
    fun dump(writer: PrintWriter) {
        writer.println("RiffStartup: application_entry uptime_ms=$entry")
        milestones.toSortedMap().forEach { (e,t) -> writer.println("RiffStartup: $e elapsed_ms=${t-entry} uptime_ms=$t") }
    }
}
