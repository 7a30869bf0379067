/*
 * Transport that ReliableAndroidPeer sends through. sendPacket may throw RemoteException, and
 * sendAck may throw RemoteException or IOException.
 */
package link.roadio.riff.indexer.android.ipc

import android.os.RemoteException
import java.io.IOException
import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket

interface ReliableWire {
    @Throws(RemoteException::class)
    fun sendPacket(packet: ReliablePacket)

    @Throws(RemoteException::class, IOException::class)
    fun sendAck(ack: ReliableAck)
}
