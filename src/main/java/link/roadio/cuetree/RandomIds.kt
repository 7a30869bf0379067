/*
 * Allocates ids from the high 64 bits of a random UUID.
 */
package link.roadio.cuetree

import java.util.UUID

internal object RandomIds : IdAllocator {
    override fun next(): Long = UUID.randomUUID().mostSignificantBits
}
