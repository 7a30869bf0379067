/*
 * Checks a source media item, honoring cancellation, and yields a Long or a failure result.
 */
package link.roadio.riff.indexer.level1

import link.roadio.riff.indexer.core.CancellationSignal
import link.roadio.riff.indexer.core.model.SourceMedia

/** Admission check for a source media item. */
fun interface Level1SourceAdmission {
    fun check(source: SourceMedia, cancellation: CancellationSignal): Level1ScanResult<Long>
}
