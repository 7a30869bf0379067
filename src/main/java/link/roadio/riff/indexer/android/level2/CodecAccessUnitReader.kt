/*
 * Defines a one-unit-at-a-time source of encoded access units.
 */
package link.roadio.riff.indexer.android.level2

/**
 * Reads encoded access units one at a time. `peek` returns the current unit
 * without consuming it, or `null` at the end; `advance` consumes it.
 */
internal interface CodecAccessUnitReader {
    fun peek(): CodecAccessUnit?
    fun advance()
    /**
     * Implementations that do not override this report 0.
     */
    val endPresentationTimeUs: Long get() = 0L
}
