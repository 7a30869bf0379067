/*
 * Reasons for a full scan, each carrying its status string.
 */
package link.roadio.cuegrain.identity

enum class MediaIdV32FullScanReason(val statusValue: String) {
    TIMING("timing"),
    SEEK("seek"),
    OVERLAP("overlap"),
    TAIL("tail"),
}
