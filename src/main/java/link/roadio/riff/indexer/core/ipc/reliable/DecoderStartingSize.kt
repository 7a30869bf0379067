/*
 * Pairs an access-unit count with the number of files tested.
 */
package link.roadio.riff.indexer.core.ipc.reliable

internal data class DecoderStartingSize(
    val accessUnits: Int,
    val testedFiles: Int,
)
