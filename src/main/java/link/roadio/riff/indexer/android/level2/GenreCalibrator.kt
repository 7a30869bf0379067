/*
 * Pairs a genre id with a linear calibrator and a threshold.
 */
package link.roadio.riff.indexer.android.level2

internal data class GenreCalibrator(
  val genreId: Long,
  val calibrator: LinearCalibrator,
  val threshold: Double,
)
