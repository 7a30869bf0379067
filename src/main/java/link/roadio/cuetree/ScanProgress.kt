/*
 * Counts completed work at one checkpoint; stage defaults to acquisition, and the revision and
 * total default to zero.
 */
package link.roadio.cuetree

public data class ScanProgress(
  val completedMedia: Long,
  val completedDirectories: Long,
  val completedCueSheets: Long,
  val kind: ScanCheckpointKind,
  val factsRevision: Long = 0L,
  val stage: ScanStage = ScanStage.ACQUISITION,
  val totalMedia: Long = 0L,
)
