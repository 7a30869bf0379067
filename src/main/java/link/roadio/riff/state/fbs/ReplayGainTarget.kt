/*
 * Wraps one unsigned byte inline, with four named raw values 0, 16, 18 and 23 and no name lookup.
 */
package link.roadio.riff.state.fbs

@JvmInline
public value class ReplayGainTarget(val value: UByte) {
    companion object {
        public val Zero: ReplayGainTarget = ReplayGainTarget(0u)
        public val Lufs16: ReplayGainTarget = ReplayGainTarget(16u)
        public val Lufs18: ReplayGainTarget = ReplayGainTarget(18u)
        public val Lufs23: ReplayGainTarget = ReplayGainTarget(23u)
    }
}
