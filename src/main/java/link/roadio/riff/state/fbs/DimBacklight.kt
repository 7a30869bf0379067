/*
 * Wraps a one-byte backlight setting, Auto 0, Off 1, Day 2 or Night 3; name indexes names by value
 * and throws for any value above 3.
 */
package link.roadio.riff.state.fbs

@Suppress("unused")
@JvmInline
value class DimBacklight(val value: UByte) {

    companion object {
        val Auto: DimBacklight = DimBacklight(0u)
        val Off: DimBacklight = DimBacklight(1u)
        val Day: DimBacklight = DimBacklight(2u)
        val Night: DimBacklight = DimBacklight(3u)
        val names: Array<out String> = arrayOf("AUTO", "OFF", "DAY", "NIGHT")

        fun name(e: DimBacklight) = names[e.value.toInt()]

    }
}
