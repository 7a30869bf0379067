/*
 * Opens the current artifact of a kind for a volume, or yields null, and may throw IOException.
 */
package link.roadio.riff.indexer.android.ipc

import java.io.IOException
import link.roadio.riff.indexer.core.ipc.IndexerArtifactKind

fun interface AndroidIndexerArtifactCatalog {
    @Throws(IOException::class)
    fun openCurrent(kind: IndexerArtifactKind, volumeId: String): ValidatedAndroidArtifact?
}
