/*
 * Signals that an empty storage-framework root could not be confirmed, optionally wrapping the
 * cause.
 */
package link.roadio.riff.indexer.android.cuetree

import java.io.IOException

internal class SafEmptyRootUnverifiedException(cause: Exception? = null) : IOException(
    "SAF empty root could not be verified",
    cause,
)
