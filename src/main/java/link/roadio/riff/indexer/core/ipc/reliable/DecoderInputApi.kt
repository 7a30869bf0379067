/*
 * Plain enum of decoder input API choices, with no behavior of its own.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class DecoderInputApi { SINGLE, LEGACY, PLATFORM }
