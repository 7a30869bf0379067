/*
 * One structured log entry handed to a sink by the logger.
 */
package link.roadio.riff.indexer.core.logging

data class RiffLogRecord(
    val level: RiffLogLevel,
    val component: String,
    val event: String,
    val message: String,
    val fields: Map<String, Any?>,
    val error: Throwable?,
)
