// The indexer process's binder, implemented by AndroidIndexerArtifactBinder and called by the player.
package link.roadio.riff.ipc.indexer;

import android.os.ParcelFileDescriptor;
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle;
import link.roadio.riff.ipc.player.IPlayerArtifactCallback;

interface IIndexerArtifactService {
    void stageUserStatePayload(long contentId, in ParcelFileDescriptor payload);
    String openReliableChannel(IPlayerArtifactCallback callback, String playerEpoch);
    void receiveReliablePacket(String session, long seq, int type, in String[] fields);
    void receiveReliableAck(String session, long seq, in String[] fields);
    @nullable IndexerArtifactHandle getCurrentArtifact(String artifactKind, String volumeId);
    void registerPlayerArtifactCallback(IPlayerArtifactCallback callback);
    void unregisterPlayerArtifactCallback(IPlayerArtifactCallback callback);
    void requestLibraryRescan();
    boolean quiesceForSafGrantChange();
    boolean resumeAfterSafGrantChange(boolean requestFullPipeline);
    void requestDatabaseRebuild(int mode);
    boolean quiesceForStorageMigration();
    boolean activateStorageRootAfterMigration(String location, String portableVolumeId, boolean requestFullPipeline);
}
