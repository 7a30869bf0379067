/*
 * Wraps one unsigned byte as a typed gain-source code, with six named constants from 0 to 5 and a
 * lookup from a code back to its name.
 */
package link.roadio.riff.indexer.analysis.fbs

@Suppress("unused")
@JvmInline
value class AnalysisGainSource(val value: UByte) {
    companion object {
        val None = AnalysisGainSource(0u)
        val ReplayGain = AnalysisGainSource(1u)
        val R128 = AnalysisGainSource(2u)
        val Lame = AnalysisGainSource(3u)
        val SoundCheck = AnalysisGainSource(4u)
        val Measured = AnalysisGainSource(5u)

        /**
         * Indexes names by the raw value, so 3u gives "Lame"; a value above 5 throws an index
         * error.
         */
        fun name(e: AnalysisGainSource): String = names[e.value.toInt()]
        val names: Array<String> = arrayOf(
            "None",
            "ReplayGain",
            "R128",
            "Lame",
            "SoundCheck",
            "Measured",
        )
    }
}
