/*
 * Connects a ReliableDelivery engine to an Android IPC wire and runs its clock, incoming traffic
 * and packet application on separate executors. Outgoing packets and acks use the wire installed
 * by connect, and once disconnect or close clears it, sends fail with IOException. Incoming
 * packets and acks go to a two-thread dispatch pool, while applying packets runs on a single
 * worker thread, so only one packet is applied at a time. A timer calls tick every 100 ms.
 */
package link.roadio.riff.indexer.android.ipc

import android.os.SystemClock
import android.util.Log

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import link.roadio.riff.indexer.core.ipc.reliable.ReliableAck
import link.roadio.riff.indexer.core.ipc.reliable.ReliableDelivery
import link.roadio.riff.indexer.core.ipc.reliable.ReliablePacket
import link.roadio.riff.indexer.core.ipc.reliable.ReliableResult
import link.roadio.riff.ipc.indexer.IndexerArtifactHandle

class ReliableAndroidPeer(private val apply: (ReliablePacket) -> ReliableResult) : Closeable {
    private val worker = Executors.newSingleThreadExecutor()
    private val dispatch = Executors.newFixedThreadPool(2)
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Volatile because timer, dispatch and caller threads read it while connect, disconnect and
     * close replace it.
     */
    @Volatile private var wire: ReliableWire? = null
    private val delivery = ReliableDelivery(
        clock = SystemClock::elapsedRealtime,
        sendPacket = { packet -> (wire ?: throw IOException("IPC peer disconnected")).sendPacket(packet) },
        sendAck = { ack -> (wire ?: throw IOException("IPC peer disconnected")).sendAck(ack) },
        apply = { packet ->
            CompletableFuture.supplyAsync(
                {
                    try {
                        apply(packet)
                    } catch (e: Exception) {
                        // Logs the innermost cause of the chain, then rethrows so the future
                        // returned to the delivery completes exceptionally.
                        generateSequence<Throwable>(e) { it.cause }.last().also { cause ->
                            Log.w("RiffReliable", "command_rejected type=${packet.type}", cause)
                        }
                        throw e
                    }
                },
                worker
            )
        }
    )

    init {
        timer.scheduleWithFixedDelay(delivery::tick, 100, 100, TimeUnit.MILLISECONDS)
    }

    fun connect(session: String, wire: ReliableWire) {
        // The wire is installed before delivery.connect, so the session never starts without a
        // wire to send on.
        this.wire = wire
        delivery.connect(session)
    }

    fun disconnect() {
        wire = null
    }

    fun request(
        type: Int,
        fields: List<String> = emptyList(),
        coalesceGroup: String? = null
    ): CompletableFuture<ReliableResult> = delivery.submit(type, fields, coalesceGroup)

    fun complete(session: String, type: Int, fields: List<String>): CompletableFuture<ReliableResult> =
        delivery.submit(type, fields, completionSession = session)

    fun receivePacket(session: String, seq: Long, type: Int, fields: Array<String>?) {
        // runCatching drops packets that arrive after close, when the shut-down dispatch pool
        // rejects new work.
        runCatching { dispatch.execute { delivery.receive(ReliablePacket(session, seq, type, fields.orEmpty().toList())) } }
    }

    fun receiveAck(session: String, seq: Long, fields: Array<String>?, attachment: IndexerArtifactHandle? = null) {
        val ack = ReliableAck(
            session,
            seq,
            ReliableResult(fields.orEmpty().toList(), attachment?.let(::ArtifactReply))
        )
        runCatching { dispatch.execute { delivery.acknowledge(ack) } }
            .onFailure { ack.result.close() }
    }

    override fun close() {
        // The wire is cleared first, so no send reaches the peer while the delivery and executors
        // shut down.
        wire = null
        delivery.close()
        timer.shutdownNow()
        dispatch.shutdownNow()
        worker.shutdownNow()
    }
}
