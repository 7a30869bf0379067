/*
 * Sink that discards every record; the logger's default.
 */
package link.roadio.riff.indexer.core.logging

object NoOpLogSink : RiffLogSink {
    override fun emit(record: RiffLogRecord) = Unit
}
