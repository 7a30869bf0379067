/*
 * Result handed to DecoderAttemptLease.finish when each attempt ends.
 */
package link.roadio.riff.indexer.core.ipc.reliable

enum class DecoderAttemptOutcome { SUCCESS, FAILURE, CANCELLED }
