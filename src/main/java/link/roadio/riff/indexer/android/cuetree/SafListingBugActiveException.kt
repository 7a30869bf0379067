/*
 * Signals that the platform listed a root as empty although it was not.
 */
package link.roadio.riff.indexer.android.cuetree

import java.io.IOException

internal class SafListingBugActiveException : IOException(
    "SAF platform returned a false-empty root listing",
)
