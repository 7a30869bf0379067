package link.roadio.riff.indexer.android.level2

/**
 * Running totals of PCM decoding cost: bytes decoded and allocated, peak reachable bytes, audio
 * duration, and native and resample timings, all starting at zero.
 */
public data class PcmBufferProfile(
    val decodedPcmBytes: Long = 0,
    val processedAudioDurationUs: Long = 0,
    val javaAllocatedBytes: Long = 0,
    val peakReachableBytes: Long = 0,
    val nativeAddCalls: Int = 0,
    val nativeAddNanos: Long = 0,
    val nativeFinishNanos: Long = 0,
    val aiResampleNanos: Long = 0,
)
