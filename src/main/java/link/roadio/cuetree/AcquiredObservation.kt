/*
 * Pairs an acquired Observation with a nullable Long high value.
 */
package link.roadio.cuetree

data class AcquiredObservation(
    val observation: Observation,
    val high: Long?,
)
