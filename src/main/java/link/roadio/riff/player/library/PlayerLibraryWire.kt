/*
 * Adapts the reliable-messaging wire to the repository's bound service, forwarding packets and
 * acknowledgements as IPC calls.
 */
package link.roadio.riff.player.library

import android.os.RemoteException
import link.roadio.riff.indexer.android.ipc.ReliableWire
import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket

internal class PlayerLibraryWire(
    private val repository: PlayerLibraryRepository,
) : ReliableWire {
    @Throws(RemoteException::class)
    override fun sendPacket(packet: ReliablePacket) {
        // requireNotNull throws when no service is bound. Field lists become arrays for the remote
        // call, and RemoteException passes on to the caller.
        requireNotNull(repository.service).receiveReliablePacket(packet.session, packet.seq, packet.type, packet.fields.toTypedArray())
    }

    @Throws(RemoteException::class)
    override fun sendAck(ack: ReliableAck) {
        requireNotNull(repository.service).receiveReliableAck(ack.session, ack.seq, ack.result.fields.toTypedArray())
    }
}
