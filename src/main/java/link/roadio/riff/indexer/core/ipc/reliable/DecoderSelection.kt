/*
 * Pairs a chosen decoder plan with whether its PCM output needs checking.
 */
package link.roadio.riff.indexer.core.ipc.reliable

data class DecoderSelection(val plan: DecoderPlan, val requiresPcmCheck: Boolean)
