/*
 * An IOException that withDecoderAttempt finishes as CANCELLED rather than FAILURE.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.io.IOException

open class AttemptJournalUnavailable(message: String, cause: Throwable) : IOException(message, cause)
