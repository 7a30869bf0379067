// A published indexer artifact: the descriptor that holds it and the range and metadata to check it by.
package link.roadio.riff.ipc.indexer;

import android.os.ParcelFileDescriptor;

parcelable IndexerArtifactHandle {
    @nullable ParcelFileDescriptor descriptor;
    String artifactKind;
    String volumeId;
    long generation;
    long offset;
    long length;
    int flatBufferSchemaVersion;
    int semanticVersion;
    long xxh3;
    @nullable String cohortId;
}
