/*
 * Records which Unicode data and hashes produced a loaded confusable table.
 */
package link.roadio.riff.indexer.core.tags.confusables

data class ConfusableDataRevision(
    val unicodeVersion: String,
    val sourceSha256: String,
    val tableSha256: String,
    val entryCount: Int,
)
