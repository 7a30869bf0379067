/*
 * Single-method destination for records; usable as a lambda.
 */
package link.roadio.riff.indexer.core.logging

fun interface RiffLogSink { fun emit(record: RiffLogRecord) }
