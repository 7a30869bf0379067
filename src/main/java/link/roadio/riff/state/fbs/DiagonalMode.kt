/*
 * Wraps a one-byte mode, Auto 0, Diagonal 1 or Card 2; name indexes names by value and throws for
 * any value above 2.
 */
package link.roadio.riff.state.fbs

@Suppress("unused")
@JvmInline
value class DiagonalMode(val value: UByte) {

    companion object {
        val Auto: DiagonalMode = DiagonalMode(0u)
        val Diagonal: DiagonalMode = DiagonalMode(1u)
        val Card: DiagonalMode = DiagonalMode(2u)
        val names: Array<out String> = arrayOf("AUTO", "DIAGONAL", "CARD")

        fun name(e: DiagonalMode) = names[e.value.toInt()]

    }
}
