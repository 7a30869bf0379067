/*
 * Sends reliable-IPC traffic to the repository's current service: packets carry session, sequence,
 * type and fields, and acks carry session, sequence and result fields, with lists turned into
 * arrays.
 */
package link.roadio.riff.player.library

import link.roadio.riff.indexer.android.ipc.ReliableWire
import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket

internal class PlayerLibraryReliableWire(
    private val repository: PlayerLibraryRepository,
) : ReliableWire {
    override fun sendPacket(packet: ReliablePacket) {
        // requireNotNull throws IllegalArgumentException when no service is set, so a send fails
        // instead of being silently lost.
        requireNotNull(repository.service).receiveReliablePacket(packet.session, packet.seq, packet.type, packet.fields.toTypedArray())
    }

    override fun sendAck(ack: ReliableAck) {
        requireNotNull(repository.service).receiveReliableAck(ack.session, ack.seq, ack.result.fields.toTypedArray())
    }
}
