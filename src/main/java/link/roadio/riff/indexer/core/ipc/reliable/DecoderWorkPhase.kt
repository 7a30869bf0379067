/*
 * Stages of decoder work; only CALIBRATION counts as non-production.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class DecoderWorkPhase {
    CALIBRATION,
    DECODE,
    FULL_DECODE,
    ;

    val isProduction: Boolean
        get() = this != CALIBRATION
}
