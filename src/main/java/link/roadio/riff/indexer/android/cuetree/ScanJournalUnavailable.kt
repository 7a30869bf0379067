/*
 * Failure raised when the player's attempt journal cannot be reached or answers wrongly.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.riff.indexer.core.ipc.reliable.AttemptJournalUnavailable

class ScanJournalUnavailable(
    cause: Throwable,
) : AttemptJournalUnavailable("Player attempt journal unavailable", cause)
