/*
 * Holds one media identity benchmark measurement: where and with what it ran, whether it
 * succeeded, elapsed and per-phase nanoseconds, selected occurrences and payload bytes, and an
 * optional digest or error code.
 */
package link.roadio.cuegrain.identity

data class MediaIdBenchmarkSample(
    val source: String,
    val platform: String,
    val implementation: String,
    val success: Boolean,
    val elapsedNanos: Long,
    val sampleCount: ULong?,
    val selectedOccurrences: Int,
    val selectedPayloadBytes: Long,
    val digest: Long?,
    val errorCode: String?,
    val phasesElapsedNanos: Map<String, Long> = emptyMap(),
    val identityVersion: String,
    val mode: String? = null,
    val terminationReason: String? = null,
)
