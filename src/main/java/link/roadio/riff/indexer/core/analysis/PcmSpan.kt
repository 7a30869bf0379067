/*
 * Turns microsecond timestamps into a frame range inside the current decode buffer.
 */
package link.roadio.riff.indexer.core.analysis

import kotlin.math.ceil

/** Buffer-relative frame range spanning `beginUs` to `endUs`, clamped to `bufferFrames`; a null `endUs` extends to the buffer end. */
fun pcmSpanFrames(
    firstAccessUnitUs: Long,
    beginUs: Long,
    endUs: Long?,
    rate: Int,
    decodedFrames: Long,
    bufferFrames: Int,
): IntRange {
    require(firstAccessUnitUs >= 0L && beginUs >= 0L && rate > 0 && decodedFrames >= 0L && bufferFrames >= 0)

    // Rounds partial frames up: 1000 µs past the first access unit at 44100 Hz gives 44.1, which
    // becomes 45.
    fun framesAt(accessUnitUs: Long) = ceil((accessUnitUs - firstAccessUnitUs).toDouble() * rate / 1_000_000.0)
        .toLong()
        .coerceAtLeast(0)

    // Subtracts frames already decoded: with 45 and 40 decoded, start is 5.
    val start = (framesAt(beginUs) - decodedFrames).coerceIn(0, bufferFrames.toLong()).toInt()
    val end = if (endUs == null) {
        bufferFrames
    } else {
        (framesAt(endUs) - decodedFrames).coerceIn(0, bufferFrames.toLong()).toInt()
    }
    // The end is exclusive, and when end is not past start the range is empty.
    return start..<end
}
