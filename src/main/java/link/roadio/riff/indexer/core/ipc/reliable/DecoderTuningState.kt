/*
 * Snapshot of decoder admission: admitted access units, limit, policy, samples and per-kind sample
 * counts.
 */
package link.roadio.riff.indexer.core.ipc.reliable

internal data class DecoderTuningState(
    val admittedAccessUnits: Int,
    val admissionLimit: Int,
    val policy: DecoderPolicyState,
    val samples: List<DecoderSample>,
    val sampleCounts: Map<DecoderSampleKind, Long>,
)
