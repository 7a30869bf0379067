/*
 * Live stat result with a directory flag, a stamp and an optional media-candidate verdict.
 */
package link.roadio.cuetree

data class SourceStat(
    val directory: Boolean,
    val stamp: Stamp,
    val mediaCandidate: Boolean? = null,
)
