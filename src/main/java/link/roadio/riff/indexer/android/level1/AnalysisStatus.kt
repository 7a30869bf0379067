/*
 * Builds the per-file status line shown when a full Media.ID scan runs, labelled with the scan
 * reason's status value.
 */
package link.roadio.riff.indexer.android.level1

import link.roadio.cuegrain.identity.MediaIdV32FullScanReason
import link.roadio.riff.indexer.android.process.sourceFileStatus

internal fun fullMediaIdScanStatus(
    displayName: String,
    reason: MediaIdV32FullScanReason,
): String = sourceFileStatus("Full Media.ID scan (${reason.statusValue})", displayName)
