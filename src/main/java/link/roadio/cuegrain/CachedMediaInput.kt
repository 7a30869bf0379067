/*
 * Wraps another MediaInput with a least-recently-used cache of byte ranges whose total size is
 * bounded by maximumBytes. Reads are synchronized. A hit copies out of a cached range, and a miss
 * reads through, rejects short reads and stores a private copy.
 */
package link.roadio.cuegrain

import java.io.EOFException
import java.util.ArrayDeque

public class CachedMediaInput(
    public val input: MediaInput,
    private val maximumBytes: Int = 256 * 1024
) : MediaInput {
    init { require(maximumBytes > 0) }

    private data class Range(val offset: Long, val bytes: ByteArray)

    private val entries = ArrayDeque<Range>()
    private var retainedBytes = 0

    override val id: String get() = input.id
    override val length: Long get() = input.length

    @Synchronized override fun read(offset: Long, count: Int): ByteArray {
        checkRange(offset, count, length)
        if (count == 0) return ByteArray(0)

        // A cached range is reused only if it fully covers the requested bytes.
        val hit = entries.firstOrNull { range ->
            offset >= range.offset && (offset - range.offset) <= range.bytes.size - count
        }
        // Example: a range at offset 100 holding 50 bytes serves offset 120, count 30, because 20
        // <= 50 - 30.
        if (hit != null) {
            // Moving the hit to the tail keeps the head as the eviction candidate.
            entries.remove(hit)
            entries.addLast(hit)
            val start = (offset - hit.offset).toInt()
            return hit.bytes.copyOfRange(start, start + count)
        }

        val fresh = input.read(offset, count)
        if (fresh.size != count) throw EOFException("Short media read")
        // Larger requests bypass the cache, and after each addition retainedBytes stays within
        // maximumBytes.
        if (count <= maximumBytes) {
            // Evict least recently used ranges until the new one fits.
            while (retainedBytes > maximumBytes - count) {
                retainedBytes -= entries.removeFirst().bytes.size
            }
            entries.addLast(Range(offset, fresh.copyOf()))
            retainedBytes += count
        }
        return fresh
    }
}
