/*
 * Pairs a media locator with its relative path as one plain value.
 */
package link.roadio.riff.indexer.core.model

data class SourceMedia(val locator: String, val relativePath: String)
