/*
 * Severity order used for filtering; OFF disables all output.
 */
package link.roadio.riff.indexer.core.logging

enum class RiffLogLevel { TRACE, DEBUG, INFO, WARN, ERROR, OFF }
