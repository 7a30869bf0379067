/*
 * Holds the working access-unit count, starting at two, and per-arm evidence.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderPolicyState(
    val workingAccessUnits: Int = 2,
    val arms: List<DecoderArmEvidence> = emptyList(),
)
