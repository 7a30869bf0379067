/*
 * Queues access units ahead of time from another CodecAccessUnitReader, up to a unit count and a
 * byte budget, and serves them through the same interface. prepare advances the source only after
 * a unit is queued. Once the source returns null, its end time is copied and no more reads happen.
 */
package link.roadio.riff.indexer.android.level2

import java.util.ArrayDeque

import link.roadio.riff.indexer.core.CancellationSignal

internal class ReadyCodecInput(
    private val source: CodecAccessUnitReader,
    private val maximumUnits: Int,
    private val maximumBytes: Int,
) : CodecAccessUnitReader {
    private val units = ArrayDeque<CodecAccessUnit>()
    private var bytes = 0
    private var ended = false
    override var endPresentationTimeUs = 0L
        private set

    fun prepare(cancellation: CancellationSignal?) {
        while (!ended && units.size < maximumUnits) {
            cancellation?.ensureAvailable()
            val unit = source.peek()
            if (unit == null) {
                endPresentationTimeUs = source.endPresentationTimeUs
                ended = true
                return
            }
            // An empty unit, or one larger than the whole budget, could never be queued, so it
            // fails at once.
            require(unit.size in 1..maximumBytes) { "Access unit exceeds decoder input capacity" }
            // A unit that would overflow the budget stays in the source for a later prepare.
            if (bytes + unit.size > maximumBytes) return
            units.addLast(unit)
            bytes += unit.size
            source.advance()
        }
    }

    override fun peek(): CodecAccessUnit? = units.peekFirst()

    override fun advance() {
        // This throws if called while the queue is empty.
        bytes -= units.removeFirst().size
    }
}
