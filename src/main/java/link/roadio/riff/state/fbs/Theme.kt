/*
 * Wraps a UByte as a three-valued theme enum.
 */
package link.roadio.riff.state.fbs

@JvmInline
public value class Theme(
    public val value: UByte,
) {
    public companion object {
        public val System: Theme = Theme(0u)
        public val Day: Theme = Theme(1u)
        public val Night: Theme = Theme(2u)

        public val names: Array<String> = arrayOf(
            "SYSTEM",
            "DAY",
            "NIGHT",
        )

        /**
         * Night (2) gives "NIGHT"; values above 2 throw.
         */
        public fun name(e: Theme): String = names[e.value.toInt()]
    }
}
