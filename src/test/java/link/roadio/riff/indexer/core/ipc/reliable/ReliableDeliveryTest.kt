/*
 * Drives ReliableDelivery by hand. The clock is the field now, sent packets and acks are caught in
 * lists, and the handler records each applied packet and answers OK with its fields joined. The
 * tests call submit, connect, tick, acknowledge and receive in turn and check what reaches the
 * lists, so time moves only when now is set.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReliableDeliveryTest {
    private var now = 0L
    private val sent = mutableListOf<ReliablePacket>()
    private val acks = mutableListOf<ReliableAck>()
    private val applied = mutableListOf<ReliablePacket>()
    private val delivery = ReliableDelivery({ now }, { sent += it }, { acks += it }, { packet ->
        applied += packet
        CompletableFuture.completedFuture(ReliableResult(listOf("OK", packet.fields.joinToString())))
    })

    @Test
    fun sendsOneAtATimeInOrderAndRetransmitsWithBackoffUntilAcknowledged() {
        val first = delivery.submit(100, listOf("a"))
        val second = delivery.submit(101, listOf("b"))
        assertTrue(sent.isEmpty())
        delivery.connect("s")
        assertEquals(listOf(ReliablePacket("s", 1, 100, listOf("a"))), sent)

        // Due after 250 ms, then 500, 1000 and 2000, where the delay stays.
        listOf(249L to 1, 250L to 2, 749L to 2, 750L to 3, 1750L to 4, 3750L to 5, 5750L to 6).forEach { (time, count) ->
            now = time
            delivery.tick()
            assertEquals("at $time", count, sent.size)
        }
        // An ack with the wrong seq or the wrong session is ignored, and only packet 1 has gone
        // out. The right ack completes the first request and releases packet 2.
        delivery.acknowledge(ReliableAck("s", 2, ReliableResult(listOf("WRONG"))))
        delivery.acknowledge(ReliableAck("other", 1, ReliableResult(listOf("WRONG"))))
        assertTrue(!first.isDone && sent.all { it.seq == 1L })
        delivery.acknowledge(ReliableAck("s", 1, ReliableResult(listOf("OK"))))
        assertEquals(listOf("OK"), first.get().fields)
        assertEquals(ReliablePacket("s", 2, 101, listOf("b")), sent.last())

        // A new session fails what is outstanding and starts again at 1.
        delivery.connect("t")
        assertTrue(assertThrows(ExecutionException::class.java) { second.get() }.cause is IpcSessionChanged)
        delivery.submit(102)
        assertEquals(ReliablePacket("t", 1, 102, emptyList()), sent.last())
    }

    @Test
    fun appliesReceivedPacketsOnceInSequenceAndRepeatsTheLastAck() {
        delivery.connect("s")
        // A packet ahead of sequence and one from another session are both dropped without an ack.
        delivery.receive(ReliablePacket("s", 2, 200, listOf("early")))
        delivery.receive(ReliablePacket("other", 1, 200, listOf("foreign")))
        assertTrue(applied.isEmpty() && acks.isEmpty())

        delivery.receive(ReliablePacket("s", 1, 200, listOf("x")))
        // The repeat of seq 1 is acked again but not applied again. The same seq arriving with
        // different fields is refused.
        delivery.receive(ReliablePacket("s", 1, 200, listOf("x")))
        assertEquals(1, applied.size)
        assertEquals(listOf(1L, 1L), acks.map { it.seq })
        assertEquals(listOf("OK", "x"), acks.last().result.fields)
        assertThrows(IllegalArgumentException::class.java) { delivery.receive(ReliablePacket("s", 1, 200, listOf("changed"))) }

        delivery.receive(ReliablePacket("s", 2, 200, listOf("y")))
        assertEquals(listOf("x", "y"), applied.map { it.fields.single() })
    }

    @Test
    fun boundsTheQueueAndLetsALaterRequestSupersedeItsGroup() {
        // With a limit of two queued requests, the second status request supersedes the first, 201
        // fills the queue and 202 fails. Connecting sends only the first queued packet, which is
        // the new status.
        val limited = ReliableDelivery({ now }, { sent += it }, {}, { CompletableFuture.completedFuture(ReliableResult()) }, queueLimit = 2)
        val status = limited.submit(200, listOf("old"), coalesceGroup = "status")
        limited.submit(200, listOf("new"), coalesceGroup = "status")
        assertTrue(assertThrows(ExecutionException::class.java) { status.get() }.cause!!.message!!.startsWith("Superseded"))
        limited.submit(201)
        assertThrows(ExecutionException::class.java) { limited.submit(202).get() }
        limited.connect("s")
        assertEquals(listOf("new"), sent.single().fields)
    }
}
