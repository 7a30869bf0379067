/*
 * Serves a fixed list of access units in order; peek returns null past the last unit, and
 * advancing past the end fails its check.
 */
package link.roadio.riff.indexer.android.level2

internal class ListCodecAccessUnitReader(private val units: List<CodecAccessUnit>) : CodecAccessUnitReader {
    private var next = 0
    override val endPresentationTimeUs: Long
        get() = super.endPresentationTimeUs

    override fun peek(): CodecAccessUnit? = units.getOrNull(next)

    override fun advance() {
        check(next < units.size)
        next++
    }
}
