/*
 * Derives a 64-bit fragment identity by packing a content component and optional begin and end
 * microsecond times into a fixed buffer, then handing it to the supplied hash.
 */
package link.roadio.cuegrain.identity

import java.nio.ByteBuffer

internal fun fragmentIdentityComponent(contentComponent: Long, beginUs: Long?, endUs: Long?, low: Boolean, hash: (ByteArray) -> Long): Long {
    require(beginUs == null || beginUs >= 0)
    // The end time must be strictly after the begin time, so begin 1000 with end 1000 is rejected.
    require(endUs == null || endUs >= 0 && (beginUs == null || endUs > beginUs))
    // Layout: tag byte, content component, then presence flag and value for begin and end.
    val bytes = ByteBuffer.allocate(27).put(if (low) 'L'.code.toByte() else 'F'.code.toByte()).putLong(contentComponent).put(if (beginUs == null) 0 else 1).putLong(beginUs ?: 0).put(if (endUs == null) 0 else 1).putLong(endUs ?: 0).array()
    return hash(bytes)
}
