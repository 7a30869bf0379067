/*
 * Describes how to drive one decoder: its names, input API and per-call limits, all range-checked
 * at construction.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderPlan(
    val codecName: String,
    val canonicalName: String,
    val batchApi: DecoderInputApi,
    val maxAccessUnits: Int,
    val maxEncodedBytes: Int = DECODER_MAX_ENCODED_BYTES,
    val primeBeforeFirstDecode: Boolean = false,
) {
    init {
        require(codecName.length in 1..256)
        require(canonicalName.length in 1..256)
        require(maxAccessUnits in 1..DECODER_MAX_ACCESS_UNITS)
        require(maxEncodedBytes in 1..DECODER_MAX_ENCODED_BYTES)
        require(batchApi != DecoderInputApi.SINGLE || maxAccessUnits == 1)
    }

    /**
     * False for SINGLE, or for any API with maxAccessUnits 1.
     */
    val batchesInput: Boolean
        get() = batchApi != DecoderInputApi.SINGLE && maxAccessUnits > 1
}
