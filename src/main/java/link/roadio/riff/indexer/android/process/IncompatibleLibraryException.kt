/*
 * Signals, as an IOException, a library whose identity or metadata revision does not match.
 */
package link.roadio.riff.indexer.android.process

import java.io.IOException

internal class IncompatibleLibraryException :
    IOException("Incompatible Cuetree identity or metadata revision")
