/*
 * A one-argument callable bound to a repository that gives each reliable packet to applyReliable
 * and returns its ReliableResult, so the repository can be used where a (ReliablePacket) ->
 * ReliableResult function is expected.
 */
package link.roadio.riff.player.library

import kotlin.jvm.internal.FunctionReferenceImpl
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket
import link.roadio.riff.indexer.core.ipc.reliable.ReliableResult

internal class ReliablePeerReference(repository: PlayerLibraryRepository) :
    FunctionReferenceImpl(
        1,
        repository,
        PlayerLibraryRepository::class.java,
        "applyReliable",
        "applyReliable(Llink/roadio/riff/indexer/core/ipc/reliable/ReliablePacket;)Llink/roadio/riff/indexer/core/ipc/reliable/ReliableResult;",
        0,
    ), (ReliablePacket) -> ReliableResult {
    /**
     * Casts the untyped stored receiver back to the repository.
     */
    override fun invoke(packet: ReliablePacket): ReliableResult =
        (receiver as PlayerLibraryRepository).applyReliable(packet)
}
