/*
 * Provides stop-and-wait reliable delivery over an IPC link, for both sending and receiving. On
 * the sending side, submitted requests queue up and are sent one at a time with increasing
 * sequence numbers. Each one is resent with backoff until a matching ack arrives. On the receiving
 * side, packets are applied strictly in sequence order, and the last ack is kept so duplicates are
 * answered without being applied twice. All state sits under one lock, while sends and future
 * completions run outside it. Sending only starts after connect, and tick must be called
 * repeatedly for retries.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.io.Closeable
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

class ReliableDelivery(
    private val clock: () -> Long,
    private val sendPacket: (ReliablePacket) -> Unit,
    private val sendAck: (ReliableAck) -> Unit,
    private val apply: (ReliablePacket) -> CompletableFuture<ReliableResult>,
    private val queueLimit: Int = 16,
    private val initialRetryMillis: Long = 250,
    private val maximumRetryMillis: Long = 2_000,
) : Closeable {
    init {
        // Queue capacity must be positive and the retry cap must not be below the first delay,
        // since tick doubles the delay up to that cap.
        require(queueLimit > 0 && initialRetryMillis > 0 && maximumRetryMillis >= initialRetryMillis)
    }

    /**
     * Lock guarding every mutable field below, so that send, receive, tick and close can run from
     * different threads.
     */
    private val gate = Any()
    private var session: String? = null
    private var closed = false
    private var sendSequence = 1L
    private var receiveSequence = 1L
    /**
     * At most one packet is in flight at a time; pump sends nothing more while this is set.
     */
    private var pending: Pending? = null
    private val queued = ArrayDeque<Request>()
    /**
     * The last applied packet and its ack, kept so that a repeated packet gets the same ack again
     * instead of being applied twice.
     */
    private var lastPacket: ReliablePacket? = null
    private var lastAck: ReliableAck? = null
    /**
     * Packet whose apply call has not finished yet.
     */
    private var receiving: ReliablePacket? = null

    /**
     * Connecting to the same session does nothing. Switching sessions fails all outstanding
     * requests and resets both sequences to 1. On the first connect the session is null, so
     * requests queued earlier are kept and sent by pump.
     */
    fun connect(next: String) {
        require(next.isNotBlank() && next.length <= 160)
        val interrupted = mutableListOf<CompletableFuture<ReliableResult>>()
        var retainedAck: ReliableResult? = null
        synchronized(gate) {
            check(!closed)
            if (session == next) return
            if (session != null) {
                pending?.result?.let(interrupted::add)
                queued.forEach { interrupted += it.result }
                queued.clear()
                retainedAck = lastAck?.result
            }
            session = next
            sendSequence = 1
            receiveSequence = 1
            pending = null
            receiving = null
            lastPacket = null
            lastAck = null
        }
        // The kept ack can no longer be asked for again, so its result is closed.
        retainedAck?.close()
        interrupted.forEach { it.completeExceptionally(IpcSessionChanged()) }
        pump()
    }

    /**
     * A request with a coalesceGroup removes an earlier queued request of the same group, which
     * then fails as superseded. Only requests that are still queued can be replaced, not the
     * pending one.
     */
    fun submit(type: Int, fields: List<String> = emptyList(), coalesceGroup: String? = null, completionSession: String? = null): CompletableFuture<ReliableResult> {
        require(type >= 0 && fields.size <= 128 && fields.all { it.length <= 4096 })
        val result = CompletableFuture<ReliableResult>()
        val replaced: Request? = synchronized(gate) {
            val candidate = coalesceGroup?.let { group -> queued.firstOrNull { it.coalesceGroup == group } }
            var replacement: Request? = null
            if (closed) result.completeExceptionally(IOException("IPC delivery is closed"))
            else if (completionSession != null && session != completionSession) result.completeExceptionally(IpcSessionChanged())
            // A request bound to a session may use one slot beyond the normal limit.
            else if (queued.size - (if (candidate == null) 0 else 1) + (if (pending == null) 0 else 1) >= queueLimit + (if (completionSession == null) 0 else 1)) result.completeExceptionally(IOException("IPC control queue is full"))
            else { replacement = candidate?.also(queued::remove); queued.addLast(Request(type, fields.toList(), result, coalesceGroup)) }
            replacement
        }
        replaced?.result?.completeExceptionally(IOException("Superseded before SEQ assignment"))
        pump(); return result
    }

    /**
     * Sends the next queued request only when a session exists and nothing is pending. The first
     * retry is due initialRetryMillis after this point.
     */
    private fun pump() {
        val packet = synchronized(gate) {
            val activeSession = session
            if (closed || activeSession == null || pending != null || queued.isEmpty()) null else {
                val request = queued.removeFirst()
                val created = ReliablePacket(activeSession, sendSequence, request.type, request.fields)
                // Throws on overflow instead of wrapping back to a sequence number already used.
                sendSequence = Math.addExact(sendSequence, 1)
                pending = Pending(created, request.result, clock() + initialRetryMillis, initialRetryMillis)
                created
            }
        }
        packet?.let(::transmit)
    }

    /**
     * With the defaults, the delay starts at 250, and each due retransmission moves it to 500,
     * then 1000, then 2000, where it stays capped.
     */
    fun tick() {
        val packet = synchronized(gate) {
            val state = pending
            if (closed || state == null || clock() < state.retryAt) null else state.also {
                it.delay = (it.delay * 2).coerceAtMost(maximumRetryMillis)
                it.retryAt = clock() + it.delay
            }.packet
        }; packet?.let(::transmit)
    }

    /**
     * Send failures are ignored, because tick keeps resending until an ack arrives.
     */
    private fun transmit(packet: ReliablePacket) = runCatching { sendPacket(packet) }
    fun acknowledge(ack: ReliableAck) {
        val accepted = synchronized(gate) {
            val state = pending
            // An ack from another session, or for a sequence that is not the pending one, is
            // dropped and its result is closed.
            if (closed || ack.session != session || state == null || ack.seq != state.packet.seq) null else {
                pending = null; state.result
            }
        }
        // The result is also closed if the future was already completed, so it is never left
        // unowned.
        if (accepted == null || !accepted.complete(ack.result)) ack.result.close()
        pump()
    }

    fun receive(packet: ReliablePacket) {
        require(packet.fields.size <= 128)
        // The fields are copied so that later changes to the caller's list cannot affect the
        // equality checks against receiving and lastPacket.
        val safe = packet.copy(fields = packet.fields.toList())
        require(safe.seq > 0 && safe.type >= 0 && safe.fields.size <= 128 && safe.fields.all { it.length <= 4096 })
        val outgoing: ReliableAck?
        val start: Boolean
        synchronized(gate) {
            if (closed || safe.session != session) { outgoing = null; start = false }
            else if (safe.seq < receiveSequence) {
                if (lastPacket?.seq == safe.seq && lastPacket != safe) throw IllegalArgumentException("SEQ reused with different content")
                outgoing = lastAck; start = false
            } else if (safe.seq > receiveSequence) { outgoing = null; start = false }
            else if (receiving == null) { receiving = safe; outgoing = null; start = true }
            else if (receiving != safe) throw IllegalArgumentException("SEQ reused with different content")
            else { outgoing = null; start = false }
        }
        outgoing?.let(::transmitAck); if (!start) return
        val future = try {
            apply(safe)
        } catch (e: Exception) {
            // A synchronous throw from apply becomes an ERROR result naming the exception class,
            // so the packet is still acked.
            CompletableFuture.completedFuture(ReliableResult(listOf("ERROR", e::class.java.simpleName)))
        }
        future.whenComplete { maybeResult, failure ->
            val result = maybeResult?.copy(fields = maybeResult.fields.toList()) ?: ReliableResult(listOf("ERROR", failure?.let { it::class.java.simpleName } ?: "FAILED"))
            var replacement: ReliableAck? = null
            var obsolete: ReliableResult? = null
            synchronized(gate) {
                // Only the packet still being processed in the current session may advance the sequence.
                if (!closed && session == safe.session && receiving == safe) {
                    // The previous ack is replaced, so its result is released outside the lock.
                    obsolete = lastAck?.result
                    receiving = null; receiveSequence = Math.addExact(receiveSequence, 1)
                    replacement = ReliableAck(safe.session, safe.seq, result); lastPacket = safe; lastAck = replacement
                }
            }
            obsolete?.close()
            replacement?.let(::transmitAck) ?: result.close()
        }
    }
    private fun transmitAck(ack: ReliableAck) = runCatching { sendAck(ack) }

    /**
     * Closing twice does nothing. Pending and queued requests fail, and the kept ack result is
     * closed.
     */
    override fun close() {
        val interrupted = mutableListOf<CompletableFuture<ReliableResult>>()
        val retained = synchronized(gate) {
            if (closed) return@synchronized null
            closed = true
            pending?.result?.let(interrupted::add)
            queued.forEach { interrupted += it.result }
            pending = null; queued.clear(); receiving = null; lastAck?.result.also { lastAck = null }
        }
        retained?.close()
        interrupted.forEach { it.completeExceptionally(IOException("IPC delivery closed")) }
    }

    private data class Request(val type: Int, val fields: List<String>, val result: CompletableFuture<ReliableResult>, val coalesceGroup: String? = null)
    private data class Pending(val packet: ReliablePacket, val result: CompletableFuture<ReliableResult>, var retryAt: Long, var delay: Long)
}
