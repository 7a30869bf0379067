/*
 * Pairs an artifact's descriptor with its metadata. When not given, offset defaults to 0 and
 * cohortId to null.
 */
package link.roadio.riff.indexer.android.ipc

import android.os.ParcelFileDescriptor
import link.roadio.riff.indexer.core.ipc.IndexerArtifactMetadata

data class ValidatedAndroidArtifact(
    val descriptor: ParcelFileDescriptor,
    val metadata: IndexerArtifactMetadata,
    val offset: Long = 0,
    val cohortId: String? = null,
)
