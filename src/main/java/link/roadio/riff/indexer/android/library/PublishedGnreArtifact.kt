/*
 * Holds a published GNRE artifact: its asset offset, metadata and mapped buffer.
 */
package link.roadio.riff.indexer.android.library

import com.google.flatbuffers.kotlin.ReadWriteBuffer
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata

internal data class PublishedGnreArtifact(
    val offset:Long,
    val metadata:IndexerArtifactMetadata,
    val buffer:ReadWriteBuffer,
)
