/*
 * Phase labels for samples; DecoderSample stores and parses them by name.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class DecoderSampleKind { REFERENCE, ADMISSION, PRIMING, PRODUCTION }
