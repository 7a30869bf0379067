/*
 * Groups integer flag constants, mostly single bits, plus one shift amount.
 */
package link.roadio.cuetree

object Flags {
    const val KIND_SHIFT = 13
    const val ACSS = 1
    const val RESL = 2
    const val SHRT = 4
    const val IDHI = 8
    const val FAILEDL2 = 1 shl 10
}
