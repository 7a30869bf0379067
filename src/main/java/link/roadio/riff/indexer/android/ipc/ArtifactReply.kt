/*
 * Closeable wrapper over an artifact handle; close closes the handle's descriptor only when one is
 * present.
 */
package link.roadio.riff.indexer.android.ipc

import java.io.Closeable
import java.io.IOException
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle

class ArtifactReply(val handle: IndexerArtifactHandle) : Closeable {
    @Throws(IOException::class)
    override fun close() {
        handle.descriptor?.close()
    }
}
