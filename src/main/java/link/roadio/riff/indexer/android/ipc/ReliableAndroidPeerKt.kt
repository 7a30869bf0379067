/*
 * Copies an artifact handle and gives the copy its own duplicated file descriptor, so the copy and
 * the original can be closed separately.
 */
@file:JvmName("ReliableAndroidPeerKt")

package link.roadio.riff.indexer.android.ipc

import android.os.ParcelFileDescriptor
import java.io.IOException
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle

@Throws(IOException::class)
fun duplicateArtifact(handle: IndexerArtifactHandle): IndexerArtifactHandle = IndexerArtifactHandle().apply {
    // requireNotNull throws IllegalArgumentException for a handle without a descriptor, and dup
    // can throw IOException.
    descriptor = ParcelFileDescriptor.dup(requireNotNull(handle.descriptor).fileDescriptor)
    artifactKind = handle.artifactKind
    volumeId = handle.volumeId
    generation = handle.generation
    offset = handle.offset
    length = handle.length
    flatBufferSchemaVersion = handle.flatBufferSchemaVersion
    semanticVersion = handle.semanticVersion
    xxh3 = handle.xxh3
    cohortId = handle.cohortId
}
