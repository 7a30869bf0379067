/*
 * Builds records tagged with the component name and passes them to the sink, dropping any below
 * the minimum level. Each level method only fixes the level and forwards to log, so filtering
 * lives in one place. Children keep the same level and sink.
 */
package link.roadio.riff.indexer.core.logging

/**
 * Structured RIFF logger. Records carry semantic fields and are only emitted through an
 * injected sink; there is no ambient stdout/Logcat default.
 */
class RiffLogger(
    private val component: String,
    private val minimumLevel: RiffLogLevel = RiffLogLevel.INFO,
    private val sink: RiffLogSink = NoOpLogSink,
) {
    /**
     * Component names nest with dots, e.g. "riff" and "db" give "riff.db".
     */
    fun child(name: String): RiffLogger = RiffLogger("$component.$name", minimumLevel, sink)

    fun trace(event: String, message: String = "", fields: Map<String, Any?> = emptyMap()) =
        log(RiffLogLevel.TRACE, event, message, fields, null)

    fun debug(event: String, message: String = "", fields: Map<String, Any?> = emptyMap()) =
        log(RiffLogLevel.DEBUG, event, message, fields, null)

    fun info(event: String, message: String = "", fields: Map<String, Any?> = emptyMap()) =
        log(RiffLogLevel.INFO, event, message, fields, null)

    fun warn(event: String, message: String = "", fields: Map<String, Any?> = emptyMap(), error: Throwable? = null) =
        log(RiffLogLevel.WARN, event, message, fields, error)

    fun error(event: String, message: String = "", fields: Map<String, Any?> = emptyMap(), error: Throwable? = null) =
        log(RiffLogLevel.ERROR, event, message, fields, error)

    private fun log(level: RiffLogLevel, event: String, message: String, fields: Map<String, Any?>, error: Throwable?) {
        // Comparison is by ordinal: minimum WARN drops TRACE, DEBUG and INFO; OFF suppresses
        // everything, including ERROR.
        if (minimumLevel == RiffLogLevel.OFF || level.ordinal < minimumLevel.ordinal) return
        sink.emit(RiffLogRecord(level, component, event, message, fields, error))
    }

    companion object {
        /**
         * Returns a logger that emits nothing.
         */
        fun disabled(component: String = "riff"): RiffLogger =
            RiffLogger(component, minimumLevel = RiffLogLevel.OFF, sink = NoOpLogSink)
    }
}
