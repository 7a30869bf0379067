/*
 * Plain value of counters and durations: windows with their elapsed and audio time, tested files,
 * process deaths and recoveries.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderArmEvidence(
    val accessUnits: Int,
    val completedWindows: Long,
    val windowElapsedNanos: Long,
    val windowAudioUs: Long,
    val testedFiles: Int,
    val timedWindows: Long,
    val processDeaths: Int,
    val recoveredDeaths: Int,
    val recoveredErrors: Int,
    val recoveryNanos: Long,
)
