/*
 * Wraps a single byte inline, with three named constants 0, 1 and 2. name indexes names by the raw
 * value, so only 0 to 2 have a label.
 */
package link.roadio.riff.state.fbs

@JvmInline
public value class ReplayGainMode(val value: UByte) {
    companion object {
        public val N: ReplayGainMode = ReplayGainMode(0u)
        public val I: ReplayGainMode = ReplayGainMode(1u)
        public val F: ReplayGainMode = ReplayGainMode(2u)

        public val names: Array<String> = arrayOf("N", "I", "F")

        public fun name(e: UByte) : String = names[e.toInt()]
    }
}
