/*
 * Lets implementers choose an AcquisitionMode for each source and observe the begin, failure,
 * finish and resolution of each acquisition.
 */
package link.roadio.cuetree

import link.roadio.riff.indexer.android.cuetree.ScanJournalUnavailable

/** Hooks around a source acquisition; every hook defaults to a no-op. */
interface AcquisitionGuard {
    fun mode(source: SourceAcquisition): AcquisitionMode = AcquisitionMode.NORMAL

    /**
     * Only begin declares ScanJournalUnavailable, so Java callers must handle it even though the
     * default never throws.
     */
    @Throws(ScanJournalUnavailable::class)
    fun begin(source: SourceAcquisition, mode: AcquisitionMode, cancellation: Cancellation) = Unit

    fun failed(source: SourceAcquisition) = Unit

    fun finish(source: SourceAcquisition, outcome: AcquisitionOutcome) = Unit

    fun resolved(source: SourceAcquisition) = Unit
}
